/*
 * Exercises the debug screen's upload buttons end to end against a separate upload server process
 * that the class starts once and reads from. Each test opens the screen with extras and taps a
 * button or calls an upload helper directly. It then pumps the main looper until a toast appears,
 * checks the line the server printed for that request, and unzips the file that line names. A
 * daemon thread moves the server's output onto a shared queue, and each test clears that queue
 * first, so a line it reads belongs to its own upload. Network state is set to connected Wi-Fi
 * before every test, and the screen is destroyed after.
 */
package com.baidu.music.plugin.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.baidu.muisc.plugin.dm.R;
import com.baidu.music.plugin.debug.dm.HttpFileUploader;
import com.baidu.music.plugin.debug.utils.DebugUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** Each upload through the screen against the stand-in server, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Passed to the server on its command line; MAX_BYTES is 1 << 20 = 1048576 bytes, and the
     * too-big test writes 4096 bytes more than that.
     */
    private static final File UPLOADS = new File("target/uploads");
    private static final int MAX_BYTES = 1 << 20;
    /**
     * Holds every line the server prints after its first one; the pump thread fills it and
     * serverLine drains it, and it is static because the server lives for the whole class.
     */
    private static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<String>();
    private static Process server;
    private static String serverUrl;

    private ActivityController<DebugModeActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // Stderr is merged into stdout, so error output also reaches the queue and is drained by
        // the same reader.
        server = new ProcessBuilder("java", "stubs/UploadServer.java", "0", UPLOADS.getPath(), "" + MAX_BYTES)
                .redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints its first line, and stripping the prefix leaves
        // the URL the tests post to.
        serverUrl = reader.readLine().replace("listening on ", "");
        // From the second line on, the same reader is drained on its own thread, so tests can wait
        // on the queue with a timeout instead of reading the pipe themselves.
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a pump still blocked in readLine does not keep the JVM alive once the tests
        // finish.
        pump.setDaemon(true);
        pump.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void connect() {
        // Clearing drops lines left by an earlier test, such as one from an upload cancelled
        // mid-flight, that would otherwise be read as this test's result.
        serverLines.clear();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test starts online; the no-network test overrides this with null afterwards.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void close() {
        // Destroys whichever controller open assigned last; a test that opens the screen twice
        // destroys the first one itself.
        controller.destroy();
    }

    /**
     * Both extras are always set, even to null, and the controller is kept in the field so close
     * can destroy it.
     */
    private DebugModeActivity open(String url, String appLogFilePath) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("serverUrl", url);
        extras.putString("appLogFilePath", appLogFilePath);
        controller = Screen.open(extras);
        return controller.get();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper until the upload shows its outcome as a toast. */
    private static String awaitToast() throws InterruptedException {
        // Polls at most 1000 times with 20 ms sleeps, about 20 seconds, idling the main looper
        // each round so work posted back to the main thread runs; the loop stops at the first
        // toast, so waiting for a second toast needs ShadowToast.reset first.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no toast appeared in time, this returns whatever ShadowToast reports when none was
        // shown, and the caller's assertEquals fails.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String serverLine(String tag) throws InterruptedException {
        // Waits up to 20 seconds for the next line; the trailing space in the check keeps tag pic
        // from matching a line with tag=picture.
        String line = serverLines.poll(20, TimeUnit.SECONDS);
        assertNotNull("the server saw no upload", line);
        assertTrue(line, line.contains("tag=" + tag + " "));
        return line;
    }

    /** The entries of the zip that the server's line names, by name. */
    private static List<String> savedEntries(String line) throws IOException {
        // Greedy matching takes the last " file=" token, and the path must be followed by a space;
        // for "tag=pic file=target/uploads/x.zip size=9" the result is target/uploads/x.zip.
        String path = line.replaceAll(".* file=(\\S+) .*", "$1");
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(path).toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each entry becomes name=content with its bytes decoded as UTF-8, so text files
                // compare as plain strings, e.g. app.log=app log line.
                entries.add(entry.getName() + "=" + new String(readAll(zip), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static byte[] readAll(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // On a ZipInputStream, -1 marks the end of the current entry, not of the archive, so one
        // call reads exactly one entry.
        for (int n; (n = zip.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates missing parent folders such as data/system/dropbox before writing; an existing
        // file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String[] externalFiles() {
        // list() returns null when the directory does not exist, and that is mapped to an empty
        // array, so an absent folder counts as no leftover files.
        String[] names = Environment.getExternalStorageDirectory().list();
        return names == null ? new String[0] : names;
    }

    /** The gallery's side of a pick: every image Uri has the one picture as its DATA column. */
    private static class MediaProvider extends ContentProvider {
        private final File picture;

        MediaProvider(File picture) {
            this.picture = picture;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Uri, projection and selection are all ignored, so the picked id 1, or any other
            // id, resolves to the same single row.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pictureIsCompressedZippedAndPostedThenTempFilesDeleted() throws Exception {
        File png = new File("target/picture.png");
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(20, 20, 100, 60);
        ImageIO.write(image, "png", png);
        // Registering under the media authority makes queries on MediaStore content Uris in this
        // test reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider(png));
        DebugModeActivity activity = open(serverUrl, null);

        tap(activity, R.id.btn_brownpic);
        // The tap must have started a pick intent for a result; the test answers it by hand with
        // RESULT_OK and an image Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(text(R.string.upload_success), awaitToast());
        List<String> entries = savedEntries(serverLine("pic"));
        assertEquals(1, entries.size());
        // (?s) lets . match the newlines that decoded JPEG bytes can contain; the name must be
        // pic_ plus digits plus .jpg even though a PNG was picked.
        assertTrue(entries.get(0), entries.get(0).matches("(?s)pic_\\d+\\.jpg=.+"));
        // An empty external storage folder shows that the temporary image and zip files were
        // deleted after the post.
        assertEquals(0, externalFiles().length);
    }

    @Test
    public void appLogFromExtraIsPostedAndKept() throws Exception {
        File log = write(new File("target/app.log"), "app log line".getBytes(StandardCharsets.UTF_8));
        DebugModeActivity activity = open(serverUrl, log.getAbsolutePath());

        tap(activity, R.id.btn_getapplog);

        assertEquals(text(R.string.upload_success), awaitToast());
        String line = serverLine("app_log");
        // The request carries a VERSION_SK field with value 35 alongside the file.
        assertTrue(line, line.contains("VERSION_SK=35"));
        assertEquals("[app.log=app log line]", savedEntries(line).toString());
        // The caller's own log file is uploaded as it is and must still exist afterwards.
        assertTrue(log.exists());
    }

    @Test
    public void appLogWithoutExtraIsTheLogcatDump() throws Exception {
        // Logged before the screen opens, so the dump taken on the tap includes it.
        Log.i("UploadTest", "marker for the logcat dump");
        DebugModeActivity activity = open(serverUrl, null);

        tap(activity, R.id.btn_getapplog);

        assertEquals(text(R.string.upload_success), awaitToast());
        List<String> entries = savedEntries(serverLine("app_log"));
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).contains("marker for the logcat dump"));
        assertEquals(0, externalFiles().length);
    }

    @Test
    public void uploadLogToServerPostsTheFile() throws Exception {
        File log = write(new File("target/host.log"), "host log".getBytes(StandardCharsets.UTF_8));
        // A screen is opened although no button is tapped; the helper is then called directly with
        // the server URL and the file path.
        open(serverUrl, null);

        DebugUtils.uploadLogToServer(serverUrl, log.getAbsolutePath());

        assertEquals(text(R.string.upload_success), awaitToast());
        assertEquals("[host.log=host log]", savedEntries(serverLine("app_log")).toString());
    }

    @Test
    public void uploadTakesItsFieldsInAnyMap() throws Exception {
        File log = write(new File("target/host.log"), "host log".getBytes(StandardCharsets.UTF_8));
        open(serverUrl, null);

        // The fields go in as a TreeMap rather than a map built inside the uploader, and the
        // from=host pair must appear on the server's line.
        HttpFileUploader.getInstance().doFileUpload(serverUrl, log.getAbsolutePath(), "app_log",
                new TreeMap<String, String>(Collections.singletonMap("from", "host")));

        assertEquals(text(R.string.upload_success), awaitToast());
        assertTrue(serverLine("app_log").contains("from=host"));
    }

    @Test
    public void systemLogFolderIsPostedAfterChmod() throws Exception {
        // Two files under data/system/dropbox make up the folder the system log button zips.
        File dropbox = new File(Environment.getDataDirectory(), "system/dropbox");
        write(new File(dropbox, "a.txt"), "one".getBytes(StandardCharsets.UTF_8));
        write(new File(dropbox, "b.txt"), "two".getBytes(StandardCharsets.UTF_8));
        DebugModeActivity activity = open(serverUrl, null);

        tap(activity, R.id.btn_getsyslog);

        assertEquals(text(R.string.upload_success), awaitToast());
        List<String> entries = savedEntries(serverLine("sys_log"));
        // Sorted because the order of entries in the zip is not part of what is checked.
        Collections.sort(entries);
        assertEquals("[a.txt=one, b.txt=two]", entries.toString());
    }

    @Test
    public void failedChmodShowsItsToastAndPostsNothing() throws Exception {
        // Files are deleted before the folder because File.delete does not remove a directory that
        // still has files in it; the folder may exist from another test, since test order is not
        // fixed.
        File dropbox = new File(Environment.getDataDirectory(), "system/dropbox");
        String[] names = dropbox.list();
        for (String name : names == null ? new String[0] : names) {
            new File(dropbox, name).delete();
        }
        dropbox.delete();
        DebugModeActivity activity = open(serverUrl, null);

        tap(activity, R.id.btn_getsyslog);

        // Read without awaitToast because the failure toast is expected right after the tap, and
        // no progress dialog may have been shown.
        assertEquals(text(R.string.chmod_file_failed), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverErrorsShowTheirToasts() throws Exception {
        // Seeded random bytes are the same every run and barely compress, so the zip stays above
        // the server's MAX_BYTES limit.
        byte[] big = new byte[MAX_BYTES + 4096];
        new Random(1).nextBytes(big);
        File log = write(new File("target/big.log"), big);
        tap(open(serverUrl, log.getAbsolutePath()), R.id.btn_getapplog);
        assertEquals(text(R.string.upload_failed_too_big_file), awaitToast());
        // Destroyed here because the next open replaces the controller field, and close would then
        // destroy only the second screen.
        controller.destroy();

        // Reset so awaitToast waits for the second upload's toast instead of returning at once on
        // the first one.
        ShadowToast.reset();
        // Swapping /upload for /missing sends the same file to a path the server does not accept,
        // which must give the generic failure toast.
        tap(open(serverUrl.replace("/upload", "/missing"), log.getAbsolutePath()), R.id.btn_getapplog);
        assertEquals(text(R.string.upload_failed), awaitToast());
    }

    @Test
    public void backOnTheProgressDialogCancels() throws Exception {
        File log = write(new File("target/app.log"), "app log line".getBytes(StandardCharsets.UTF_8));
        DebugModeActivity activity = open(serverUrl, log.getAbsolutePath());

        tap(activity, R.id.btn_getapplog);
        // Waiting for the server's line makes sure the request reached the server before BACK is
        // pressed.
        serverLine("app_log");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The cancel message is compared as a literal here, not through a string resource.
        assertEquals("已取消上传", awaitToast());
        // About 500 ms more of looper time lets any late success or failure toast show up; exactly
        // one toast must have been shown in total.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noNetworkShowsErrorAndUploadsNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means offline; it replaces the connected Wi-Fi set in connect.
        shadowOf(manager).setActiveNetworkInfo(null);
        DebugModeActivity activity = open(serverUrl, null);

        tap(activity, R.id.btn_brownpic);
        tap(activity, R.id.btn_getapplog);

        // Each tap gives one toast straight away, and neither a picker nor a progress dialog
        // opens.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(text(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
