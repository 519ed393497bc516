/*
 * Application subclass that stores itself in a static field when constructed; getPluginApp returns
 * null until then. enableService and exitApp pass it to ApplicationManager.
 */
package com.baidu.music.pluginapp;

import android.app.Application;

import com.baidu.music.plugin.manager.ApplicationManager;

public class PluginApp extends Application {
	private static PluginApp mPluginApp = null;
	public PluginApp(){
		mPluginApp = this;
	}
	
	public static PluginApp getPluginApp(){
		return mPluginApp;
	}
	
	public void enableService() {
		ApplicationManager.getApplicationManager().init(this);
	}

	public void exitApp() {
		ApplicationManager.getApplicationManager().release(this);
	}

}
