/*
 * Tests the proxy mode of PluginActivity and PluginFragmentActivity, and PluginApp registration.
 * checkProxy builds a plugin and a plain proxy activity and attaches them by reflection. It then
 * checks that starts, the result and finish go to the proxy, that a second attach throws
 * IllegalStateException, and that an unattached instance acts on itself. The last test reads
 * ApplicationManager's log lines to see the package listed as running after enableService and
 * removed after exitApp.
 */
package com.baidu.music.pluginapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.music.plugin.debug.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /** Writes the result as Android's Activity.setResult does; Robolectric's shadow does not. */
    private static void setResult(Activity activity, int code, Intent data) throws Exception {
        // Sets the private result fields directly, so finish has a result to pass to the proxy.
        Field resultCode = Activity.class.getDeclaredField("mResultCode");
        Field resultData = Activity.class.getDeclaredField("mResultData");
        resultCode.setAccessible(true);
        resultData.setAccessible(true);
        resultCode.setInt(activity, code);
        resultData.set(activity, data);
    }

    private static void checkProxy(Class<? extends Activity> type) throws Exception {
        Activity plugin = Robolectric.buildActivity(type).setup().get();
        Activity proxy = Robolectric.buildActivity(Activity.class).setup().get();
        // Found by name on each type, so both classes must declare a public
        // attachProxyActivity(Activity).
        type.getMethod("attachProxyActivity", Activity.class).invoke(plugin, proxy);

        Intent open = new Intent("open");
        plugin.startActivity(open);
        assertSame(open, shadowOf(proxy).getNextStartedActivity());
        plugin.startActivityForResult(new Intent("pick"), 7);
        assertEquals(7, shadowOf(proxy).getNextStartedActivityForResult().requestCode);

        Intent data = new Intent("done");
        setResult(plugin, Activity.RESULT_OK, data);
        plugin.finish();
        assertTrue(proxy.isFinishing());
        // The finish went to the proxy, so the plugin itself is not marked finishing.
        assertFalse(plugin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());
        // The proxy must hold the same Intent instance, not a copy.
        assertSame(data, shadowOf(proxy).getResultIntent());

        try {
            type.getMethod("attachProxyActivity", Activity.class).invoke(plugin, proxy);
            fail("a second attach must throw");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        // A fresh instance that is never attached behaves as a normal activity, starting and
        // finishing itself.
        Activity alone = Robolectric.buildActivity(type).setup().get();
        alone.startActivity(open);
        assertSame(open, shadowOf(alone).getNextStartedActivity());
        alone.finish();
        assertTrue(alone.isFinishing());
    }

    @Test
    public void pluginActivityHandsFinishAndStartsToItsProxy() throws Exception {
        checkProxy(PluginActivity.class);
    }

    @Test
    public void pluginFragmentActivityHandsFinishAndStartsToItsProxy() throws Exception {
        checkProxy(PluginFragmentActivity.class);
    }

    @Test
    public void pluginAppRegistersAndReleasesWithTheHost() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // getPluginApp must return the application instance Robolectric built from the manifest.
        assertSame(app, PluginApp.getPluginApp());

        app.enableService();
        app.exitApp();

        List<LogItem> logs = ShadowLog.getLogsForTag("ApplicationManager");
        // Exactly two lines: the one after enableService lists the package, and the one after
        // exitApp shows an empty list.
        assertEquals(2, logs.size());
        assertEquals("running: [com.baidu.muisc.plugin.dm]", logs.get(0).msg);
        assertEquals("running: []", logs.get(1).msg);
    }
}
