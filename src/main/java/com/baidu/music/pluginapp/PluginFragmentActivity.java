/*
 * Mirrors the plain plugin activity's proxy forwarding on top of the support library's
 * FragmentActivity. Once a host is attached, finish, startActivity and both startActivityForResult
 * overloads go to the proxy. Before that, each call behaves like an ordinary FragmentActivity. A
 * proxy can be attached only once per instance.
 */
package com.baidu.music.pluginapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.baidu.music.pluginapp.utils.InvokeUtils;

public class PluginFragmentActivity extends FragmentActivity {
    /**
     * Same tag as the plain plugin activity, so log lines from both classes share it.
     */
    private static final String TAG = "PluginActivity";
    private Activity mProxyActivity;


    /**
     * Rejects a second proxy; a null argument leaves the slot open.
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
            // Hands this activity's stored result code and Intent to the proxy and finishes the
            // proxy instead of this activity.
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
        // Results come back to the proxy's onActivityResult rather than to this object.
        if (mProxyActivity != null) {
            mProxyActivity.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Available only from API 16; earlier devices must use the two-argument overload.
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
