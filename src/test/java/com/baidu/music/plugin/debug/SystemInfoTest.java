/*
 * Checks SystemInfoUtils.getSysInfo and MyApplication's static accessors against Build values, the
 * manifest's version data and a shadowed TelephonyManager.
 */
package com.baidu.music.plugin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.baidu.music.plugin.debug.utils.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    @Test
    public void sysInfoHoldsDeviceAndManifestVersionWithoutNullImei() throws Exception {
        // The activity is opened with no extras before getSysInfo is read and is destroyed at the
        // end of the test.
        ActivityController<DebugModeActivity> controller = Screen.open(new Bundle());

        Map<String, String> info = SystemInfoUtils.getSysInfo();

        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.VERSION.RELEASE, info.get("sys_version"));
        // Compared as text, since the map holds only strings.
        assertEquals("35", info.get("VERSION_SK"));
        assertEquals("1.0", info.get("app_version"));
        // This test sets no device id, so the map must leave out the imei key instead of holding a
        // null value.
        assertFalse(info.containsKey("imei"));
        controller.destroy();
    }

    @Test
    public void applicationAnswersFromManifestAndDevice() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only this test sets a device id; getIMEI must return it unchanged.
        shadowOf(telephony).setDeviceId("861234567890123");

        assertEquals("1.0", MyApplication.getVersionName());
        assertEquals(1, MyApplication.getVersionCode());
        assertEquals("861234567890123", MyApplication.getIMEI());
    }
}
