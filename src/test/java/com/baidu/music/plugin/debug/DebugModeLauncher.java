package com.baidu.music.plugin.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (its name keeps it out of the test run): does the host's part only.
 * Robolectric creates MyApplication from the manifest; this starts the manifest's launcher
 * activity, with the serverUrl extra from -DserverUrl when given, and prints the words of the
 * screen's visible buttons.
 * Run: mvn -q test -Dtest=DebugModeLauncher [-DserverUrl=http://127.0.0.1:PORT/upload]
 */
@RunWith(RobolectricTestRunner.class)
public class DebugModeLauncher {

    @Test
    public void start() throws Exception {
        Bundle extras = new Bundle();
        String serverUrl = System.getProperty("serverUrl");
        if (serverUrl != null) {
            extras.putString("serverUrl", serverUrl);
        }
        Activity activity = Screen.open(extras).get();
        System.out.println("started " + activity.getClass().getName() + (serverUrl == null ? "" : " for " + serverUrl));
        printButtons(activity.getWindow().getDecorView());
    }

    private static void printButtons(View view) {
        if (view instanceof Button && view.isShown()) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printButtons(group.getChildAt(i));
            }
        }
    }
}
