/*
 * Reports device and app identity details through one Application object, which is taken from
 * DebugModeActivity when the class loads. The version getters look up this app's own package in
 * the PackageManager and fall back to null or -1 if it is not found. getSysInfo gathers the model,
 * OS release, SDK level, version name and IMEI into a string map and skips each entry whose value
 * is null; DebugUtils sends that map with uploaded logs.
 */
package com.baidu.music.plugin.debug.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.baidu.music.plugin.debug.DebugModeActivity;

import java.util.HashMap;
import java.util.Map;

public class SystemInfoUtils {
    private static final String MODEL = "model";
    private static final String SYS_VERSION = "sys_version";
    private static final String APP_VERSION = "app_version";
    private static final String IMEI = "imei";

    /**
     * Set once during class initialization, so DebugModeActivity.getInstance() must already return
     * an activity the first time any method here runs; every method reads this field.
     */
    private static Application app = DebugModeActivity.getInstance().getApplication();

    public static String getVersionName() {
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = null;
        try {
            // Flag 0 requests only the basic PackageInfo, which already holds both version fields.
            pi = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi == null ? null : pi.versionName;
    }

    public static int getVersionCode() {
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 means "not found", matching the null that getVersionName returns in that case.
        return pi == null ? -1 : pi.versionCode;
    }

    public static String getIMEI() {
        TelephonyManager telephonyManager =
                (TelephonyManager) app.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission and can return null, for example on devices
        // without telephony; getSysInfo leaves the key out in that case.
        return telephonyManager.getDeviceId();
    }

    public static Map<String, String> getSysInfo() {
        Map<String, String> keyValue = new HashMap<String, String>();

        if (Build.MODEL != null)
            keyValue.put(MODEL, Build.MODEL);
        if (Build.VERSION.RELEASE != null)
            keyValue.put(SYS_VERSION, Build.VERSION.RELEASE);

        // Added unconditionally as a decimal string, e.g. API level 19 becomes "19".
        keyValue.put("VERSION_SK", "" + Build.VERSION.SDK_INT);

        String version = SystemInfoUtils.getVersionName();
        if (version != null)
            keyValue.put(APP_VERSION, version);

        String imei = getIMEI();
        if (imei != null)
            keyValue.put(IMEI, imei);

        return keyValue;
    }

}
