package com.baidu.music.plugin.debug.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class RootUtils {
    private static final String TAG = "RootUtils";

    /**
     * True when an executable su stands in a folder of PATH (on a device /system/bin,
     * /system/xbin, ...).
     */
    public static boolean isRootSystem() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.isFile() && su.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the system log folder and its files readable through su; true when that succeeded.
     */
    public static boolean chmodSysLogFile() {
        String sysLogDir = Environment.getDataDirectory().getAbsolutePath() + "/system/dropbox";
        try {
            Process process = new ProcessBuilder("su", "-c", "chmod -R a+rX " + sysLogDir)
                    .redirectErrorStream(true).start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            Log.e(TAG, "chmod " + sysLogDir + " failed", e);
            return false;
        }
    }
}
