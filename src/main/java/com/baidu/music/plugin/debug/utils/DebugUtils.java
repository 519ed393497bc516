/*
 * Collects debugging artifacts onto external storage and hands log files to an uploader. The
 * database copy and the heap dump write to a path the caller gives or to a default one. The logcat
 * methods build one command line, run it, and wait for it to finish, so the file is complete when
 * they return. getLogFile supplies the default timestamped log path, and uploadLogToServer sends
 * the map from SystemInfoUtils.getSysInfo along with the file. The copy, dump, logcat and append
 * methods catch their I/O failures and print them rather than throw.
 */
package com.baidu.music.plugin.debug.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import com.baidu.music.plugin.debug.dm.HttpFileUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugUtils {
    private static final String TAG = "DebugUtils";
    /**
     * Obtained once when the class loads and reused by every call to uploadLogToServer.
     */
    private static HttpFileUploader httpFileUploader = HttpFileUploader.getInstance();
    private static long mLastTs = -1;
    /**
     * Name looked up in the app's private database directory, and also used as the file name of
     * the default copy.
     */
    private static final String DB_FILENAME = "TingMp3DB.db";
    private static final String FILE_NAME = "bdebug.txt";

    public static void copyDB2Sdcard(Context context) {
        // Default destination is the external storage root, giving <storage root>/TingMp3DB.db.
        File dstFile = new File(Environment.getExternalStorageDirectory(), DB_FILENAME);
        copyDB2Sdcard(context, dstFile);
    }

    public static void copyDB2Sdcard(Context context, File dstFile) {
        // getDatabasePath resolves the name against this context's database directory; the source
        // is not checked for existence here.
        File srcFile = context.getDatabasePath(DB_FILENAME);
        try {
            FileUtils.copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void dumpHprofData(File dstFile) {
        try {
            // Writes an hprof snapshot of this process's heap to the path, blocking the calling
            // thread until the dump is written.
            Debug.dumpHprofData(dstFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void uploadLogToServer(String url, String filename) {
        // Passes the fixed "app_log" string and the device info map along with the file; there is
        // no exception handling at this level.
        httpFileUploader.doFileUpload(url, filename, "app_log", SystemInfoUtils.getSysInfo());
    }

    /**
     * Dumps the current logcat buffer into a new timestamped file under external storage and
     * returns it, or returns null if the command cannot run or the wait is interrupted.
     */
    @SuppressLint("SimpleDateFormat")
    public static File saveLog2Sdcard() {
        File file = null;
        Log.v("LogRes", "read log cache");
        try {
            file = getLogFile();
            Log.v("FilePath", file.getAbsolutePath());

            StringBuffer cmd = new StringBuffer();
            cmd.append("logcat");
            //导出缓冲区中的日志到指定文件后退出
            cmd.append(" -d");
            cmd.append(" -f " + file.getAbsolutePath());
            // Prefixes each dumped line with its date and time.
            cmd.append(" -v time");
            // exec splits this single string on whitespace, so the file path is expected to
            // contain no spaces.
            Process process = Runtime.getRuntime().exec(cmd.toString());
            process.waitFor(); // 等 logcat 写完文件
            process.destroy(); // 关闭它的流

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // Callers get null instead of a file that may be partly written.
            return null;
        }

        return file;
    }

    /**
     * Same dump as the no-argument version, but into the given file, or into a fresh getLogFile
     * path when file is null; nothing is returned, so callers cannot tell whether it worked.
     */
    public static void saveLog2Sdcard(File file) {
        try {
            //导出缓冲区中的日志到指定文件后退出
            StringBuffer cmd = new StringBuffer();
            cmd.append("logcat");
            cmd.append(" -d");
            if (file != null) {
                cmd.append(" -f " + file.getAbsolutePath());
            } else {
                cmd.append(" -f " + getLogFile().getAbsolutePath());
            }

            cmd.append(" -v time");
            Process process = Runtime.getRuntime().exec(cmd.toString());
            process.waitFor(); // 等 logcat 写完文件
            process.destroy(); // 关闭它的流

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds logcat_<yyyy_MM_dd_HHmmss>.log in the external storage root, so two calls within the
     * same second yield the same path. The mount check only logs; the path is returned whether or
     * not storage is mounted, and the file is not created here.
     */
    @SuppressLint("SimpleDateFormat")
    private static File getLogFile() {
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.CHINA);
        String date = format.format(new Date());

        final String filename = "logcat_" + date + ".log";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.v("SD", "usable");
        }
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        Log.v("SD", Environment.getExternalStorageDirectory().getPath());

        return file;
    }

    /**
     * Appends a newline, then "<yyyy-MM-dd HH:mm:ss> : msg", another newline and the stack trace
     * text. It creates the file if it is absent. stackTrace must be non-null, and the text is
     * encoded with the platform default charset.
     */
    public static void appendToFile(File fileName, String msg, String stackTrace) {
        FileOutputStream fos = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            // Append mode keeps earlier entries in the file.
            fos = new FileOutputStream(fileName, true);
            fos.write('\n');
            fos.write((format.format(new Date()) + " : " + msg).getBytes());
            fos.write('\n');
            fos.write(stackTrace.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when a write failed.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
