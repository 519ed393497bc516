/*
 * Robolectric tests for DebugUtils' file jobs: copying TingMp3DB.db to external storage byte for
 * byte, dumping logcat into a file, appending timestamped entries, and requesting a heap dump.
 * Each test writes under the external storage directory and reads the result back. The heap-dump
 * test installs the RecordingDebug shadow through @Config to capture the path handed to
 * Debug.dumpHprofData.
 */
package com.baidu.music.plugin.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.baidu.music.plugin.debug.utils.DebugUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugUtilsTest {

    @Test
    public void copyDB2SdcardCopiesTheDatabaseToExternalStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("TingMp3DB.db");
        // mkdirs creates the databases folder when absent; without it the FileOutputStream below
        // would fail.
        db.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 0, 42};
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write(bytes);
        }

        DebugUtils.copyDB2Sdcard(context);

        File copy = new File(Environment.getExternalStorageDirectory(), "TingMp3DB.db");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void saveLog2SdcardWritesTheLogcatDumpToTheFile() throws Exception {
        // Logged first so the dump has a known line, expected in the form level letter, slash,
        // tag, colon, message.
        Log.w("DebugUtilsTest", "marker for saveLog2Sdcard");
        File file = new File(Environment.getExternalStorageDirectory(), "dump.log");

        DebugUtils.saveLog2Sdcard(file);

        String dump = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(dump, dump.contains("W/DebugUtilsTest: marker for saveLog2Sdcard"));
    }

    @Test
    public void appendToFileAppendsTimedEntries() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "bdebug.txt");

        DebugUtils.appendToFile(file, "first", "trace 1");
        DebugUtils.appendToFile(file, "second", "trace 2");

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The pattern matches a yyyy-MM-dd HH:mm:ss stamp; String.matches must cover the whole
        // text, so this also proves each entry starts with a newline, the two entries come in call
        // order and nothing trails the last trace.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        assertTrue(text, text.matches("\n" + time + " : first\ntrace 1\n" + time + " : second\ntrace 2"));
    }

    /** Robolectric's Debug writes no heap dump, so this records what Debug was asked for. */
    @Implements(Debug.class)
    public static class RecordingDebug {
        /**
         * Static, because Robolectric calls the static shadow method and the test reads the value
         * afterwards.
         */
        static String dumpedTo;

        @Implementation
        protected static void dumpHprofData(String fileName) {
            dumpedTo = fileName;
        }
    }

    @Test
    @Config(shadows = RecordingDebug.class)
    public void dumpHprofDataAsksDebugForAHeapDumpAtTheFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "heap.hprof");

        DebugUtils.dumpHprofData(file);

        assertEquals(file.getAbsolutePath(), RecordingDebug.dumpedTo);
    }
}
