/*
 * Robolectric tests of video sharing and of MediaStorageHelper.downloadFile, run against a real
 * HTTP server on loopback that serves one short byte array as a clip. Each test points the
 * download directory at a shadowed external storage dir and launches a fresh AppActivity. The
 * all-files-access app op then picks the branch: without it the share asks for that permission,
 * with it a clip already on disk is shared by its media store URI, and a missing clip is
 * downloaded first. Downloads finish on another thread, so tests wait on a queue or poll the
 * bridge log until a deadline.
 */
package com.evvetor.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {
    /**
     * Eight bytes are enough, since the tests only compare the downloaded bytes with these.
     */
    private static final byte[] VIDEO = {0, 1, 2, 3, 4, 5, 6, 7};

    private File storage;
    private HttpServer server;
    private String base;
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        // Serves /clips/a.mp4 on loopback; anything else is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/clips/a.mp4");
            // A length of -1 tells HttpServer the 404 has no body; closing the body stream in the
            // try ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? VIDEO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(VIDEO);
                }
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here to build the URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host's external storage, which the all-files access check looks at.
        storage = ShadowEnvironment.addExternalDir("emulated-0");
        // The downloaded file is expected at storage/a.mp4, named from the URL's last segment, so
        // the directory string ends in a slash.
        MediaStorageHelper.downloadDir = storage.getPath() + "/";
        // Cleared so that only the activity launched next is held.
        MediaStorageHelper.activity = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sets the all-files-access app op for this app's uid and package. MODE_ALLOWED or
     * MODE_ERRORED picks the share branch under test.
     */
    private void setAllFilesAccess(int mode) {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertVideoSentTo(String packageName, Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals(packageName, intent.getPackage());
        // Reads the first bridge log entry, so each test is expected to send exactly one script,
        // with the title used in the calls below.
        assertEquals("NativeHelper.referShareOver('TikTok')",
                ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).get(0).msg);
    }

    @Test
    public void videoShareWithoutPermissionOpensAllFilesAccess() {
        // Without access, the share is expected to open the settings page for this package with
        // request code 9999, the code that AppActivityTest shows answering RESULT_OK with a toast.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        JsbHelper.StartReferShare("com.zhiliaoapp.musically", "TikTok", "s", "video", "", base + "/clips/a.mp4");
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(9999, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        assertEquals("package:com.evvetor.test", request.intent.getDataString());
    }

    @Test
    public void presentVideoIsSharedAtOnce() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Files.write(new File(storage, "a.mp4").toPath(), VIDEO);
        // The media store row for the file, as a cursor that tells whether it was closed.
        RoboCursor rows = new RoboCursor();
        // Only the _ID column is needed: row id 7 is expected to be appended to the external video
        // content URI.
        rows.setColumnNames(Collections.singletonList(MediaStore.Video.Media._ID));
        rows.setResults(new Object[][]{{7}});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(activity.getContentResolver()).setCursor(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows);

        JsbHelper.StartReferShare("com.zhiliaoapp.musically", "TikTok", "s", "video", "", base + "/clips/a.mp4");
        Intent intent = shadow.getNextStartedActivity();
        assertVideoSentTo("com.zhiliaoapp.musically", intent);
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The activity is expected to close the cursor once it has read the id.
        assertTrue(rows.isClosed());
    }

    @Test
    public void missingVideoIsDownloadedThenShared() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        JsbHelper.StartReferShare("com.zhiliaoapp.musically", "TikTok", "s", "video", "", base + "/clips/a.mp4");
        // The first toast is expected right away, before the download finishes.
        assertEquals("The video is generating, please waiting", lastToast());

        // The ten-second cap makes a download that never finishes fail the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 10_000;
        // The script is told last, once the share has started.
        while (ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertVideoSentTo("com.zhiliaoapp.musically", shadow.getNextStartedActivity());
        // Read after the share has started, by which time the ready toast is the latest one.
        assertEquals("The video is ready", lastToast());
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(storage, "a.mp4").toPath()));
    }

    @Test
    public void downloadReportsPathOrFailure() throws Exception {
        // Capacity 1 works because each result is polled before the next download starts; an
        // unread second result would make add throw.
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        MediaStorageHelper.DownloadCallback callback = new MediaStorageHelper.DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                results.add("ok " + filePath);
            }

            @Override
            public void onFailure(String msg) {
                results.add("failed " + msg);
            }
        };

        MediaStorageHelper.downloadFile(activity, base + "/clips/a.mp4", callback);
        File file = new File(storage, "a.mp4");
        assertEquals("ok " + file.getAbsolutePath(), results.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));

        MediaStorageHelper.downloadFile(activity, base + "/clips/gone.mp4", callback);
        String notFound = results.poll(10, TimeUnit.SECONDS);
        // A 404 is expected as a failure whose message starts with Unexpected code and includes
        // the status. The message is passed to assertTrue, so a mismatch shows it.
        assertTrue(notFound, notFound.startsWith("failed Unexpected code") && notFound.contains("404"));

        // The file can't be written: that is reported as a failure too.
        MediaStorageHelper.downloadDir = storage.getPath() + "/missing/";
        MediaStorageHelper.downloadFile(activity, base + "/clips/a.mp4", callback);
        String unwritable = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(unwritable);
        assertTrue(unwritable, unwritable.startsWith("failed "));

        // With the server stopped the connection is refused, and this too is expected to reach
        // onFailure rather than throw.
        server.stop(0);
        MediaStorageHelper.downloadFile(activity, base + "/clips/a.mp4", callback);
        String refused = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(refused);
        assertTrue(refused, refused.startsWith("failed "));
    }
}
