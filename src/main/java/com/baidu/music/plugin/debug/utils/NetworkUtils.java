/*
 * Checks for a connected active network and reports the result to the caller's listener, using
 * DebugModeActivity's current instance as the context. When disconnected it shows the no-network
 * toast first, then calls onDisconnected.
 */
package com.baidu.music.plugin.debug.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.baidu.muisc.plugin.dm.R;
import com.baidu.music.plugin.debug.DebugModeActivity;

public class NetworkUtils {

    public static void checkNetWorkStatusUpEnable(DebugModeActivity.CheckNetworkListener listener) {
        Context context = DebugModeActivity.getInstance();
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network and counts as disconnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            listener.onConnected();
        } else {
            Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_SHORT).show();
            listener.onDisconnected();
        }
    }
}
