/*
 * Opens the launcher activity through Screen with title-bar and button colors as extras, then
 * checks each of the three buttons' label, visibility and background color, the title layout's
 * color, and that tapping the title bar finishes the activity.
 */
package com.baidu.music.plugin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.muisc.plugin.dm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugModeActivityTest {

    @Test
    public void opensWithThreeButtonsAndColorsAndTitleBarTapCloses() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("titleBarColor", Color.RED);
        extras.putInt("buttonColor", Color.GREEN);
        ActivityController<DebugModeActivity> controller = Screen.open(extras);
        DebugModeActivity activity = controller.get();

        // ids and words are parallel arrays: index i pairs a button with its expected label.
        int[] ids = {R.id.btn_brownpic, R.id.btn_getapplog, R.id.btn_getsyslog};
        String[] words = {"选择图片", "获取应用日志", "获取系统日志"};
        for (int i = 0; i < ids.length; i++) {
            Button button = (Button) activity.findViewById(ids[i]);
            assertEquals(words[i], button.getText().toString());
            // stubs/bin/su is on PATH, so the device counts as rooted.
            assertEquals(View.VISIBLE, button.getVisibility());
            // The cast needs a ColorDrawable background; its color must be the buttonColor extra.
            assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        }
        View titleLayout = activity.findViewById(R.id.titlelayout);
        assertEquals(Color.RED, ((ColorDrawable) titleLayout.getBackground()).getColor());

        // Checked before the click, so the assertion after it shows that the tap caused the
        // finish.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.title_bar).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }
}
