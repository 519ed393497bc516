/*
 * Keeps a static reference to the running application object, so plugin code can fetch a context,
 * the package version name and code, and the device ID without holding a Context of its own.
 */
package com.baidu.music.plugin.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.baidu.music.pluginapp.PluginApp;

public class MyApplication extends PluginApp {
	/**
	 * Set in onCreate. Every static getter dereferences it, so they all need onCreate to have run
	 * first.
	 */
	private static MyApplication myApplication;

	public static MyApplication getInstance() {
		return myApplication;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		myApplication = this;
	}
	
	public static Context getAppContext() {
		return myApplication.getApplicationContext();
	}

	// 获取应用版本名
	public static String getVersionName() {
		PackageManager pm = myApplication.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(myApplication.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A null name here, and -1 in getVersionCode, stand for a failed package lookup.
		return (pi == null ? null : pi.versionName);
	}

	// 获取应用版本号
	public static int getVersionCode() {
		PackageManager pm = myApplication.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(myApplication.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (pi == null ? -1 : pi.versionCode);
	}

	// 获取设备唯一的标识
	public static String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) myApplication
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
}
