/*
 * Base class for plugin activities that may run inside a host proxy activity. After
 * attachProxyActivity, finishing and starting activities are forwarded to the proxy, so results
 * and new screens go through the host. Before that, or if no proxy is ever attached, each call
 * falls through to normal Activity behavior.
 */
package com.baidu.music.pluginapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.baidu.music.pluginapp.utils.InvokeUtils;

public class PluginActivity extends Activity {
    private static final String TAG = "PluginActivity";
    private Activity mProxyActivity;

    /**
     * Throws if a proxy is already set, so the host cannot be swapped; passing null leaves the
     * field empty and allows a later attach.
     */
    public void attachProxyActivity(Activity proxyActivity) {
        if (mProxyActivity != null) {
            throw new IllegalStateException("Base proxy already set");
        }
        mProxyActivity = proxyActivity;
    }

    public Activity getProxyActivity() {
        return mProxyActivity;
    }

    @Override
    public void finish() {
        Log.v(TAG, "onFinish");
        if (mProxyActivity != null) {
            // Copies the code and Intent that setResult stored in Activity's mResultCode and
            // mResultData fields, read through InvokeUtils, onto the proxy before finishing it.
            // The proxy's caller then receives this activity's result, and super.finish is not
            // called on this branch.
            mProxyActivity.setResult(InvokeUtils.getIntFieldValue(Activity.class, this, "mResultCode"), (Intent) InvokeUtils.getObjectFieldValue(Activity.class, this, "mResultData"));
            mProxyActivity.finish();
        } else {
            super.finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (mProxyActivity != null) {
            mProxyActivity.startActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The launched activity's result is delivered to the proxy's onActivityResult, not to this
        // object.
        if (mProxyActivity != null) {
            mProxyActivity.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * This overload exists only from API 16, so callers must check the level before using it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mProxyActivity != null) {
            mProxyActivity.startActivityForResult(intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }
}
