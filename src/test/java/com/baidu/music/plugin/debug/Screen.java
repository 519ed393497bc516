/*
 * Opens the app the way a launcher would: it asks the package manager for the launch intent, adds
 * the extras, and drives the named class through Robolectric's setup. The cast is unchecked, so
 * the caller's T must match the manifest's launcher class.
 */
package com.baidu.music.plugin.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the manifest's launcher activity as the host would. */
final class Screen {

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Bundle extras) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which then fails at putExtras.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras);
        Class<?> type = Class.forName(launch.getComponent().getClassName());
        return (ActivityController<T>) Robolectric.buildActivity(type.asSubclass(Activity.class), launch).setup();
    }
}
