/*
 * Stand-in, not the real thing: the host app's plug-in manager, which the host that loads this
 * plug-in hands in. It only records, and logs, which plug-in applications are running.
 */
package com.baidu.music.plugin.manager;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApplicationManager {
    private static final String TAG = "ApplicationManager";
    private static final ApplicationManager INSTANCE = new ApplicationManager();

    private final Set<String> running = new LinkedHashSet<String>();

    public static ApplicationManager getApplicationManager() {
        return INSTANCE;
    }

    public synchronized void init(Application application) {
        running.add(application.getPackageName());
        Log.i(TAG, "running: " + running);
    }

    public synchronized void release(Application application) {
        running.remove(application.getPackageName());
        Log.i(TAG, "running: " + running);
    }
}
