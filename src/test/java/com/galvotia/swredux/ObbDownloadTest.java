/*
 * Tests the expansion-file download from WelcomeActivity through ObbDownloadService against a
 * MockWebServer that serves the main and patch files by name and honours Range headers. setUp
 * writes the server URL and both sizes into the application meta-data before ObbDownloadFileInfo
 * is built, and fills both files with seeded random bytes. The download runs on the service's
 * worker thread, so waitUntil polls: it sleeps, runs the main looper to deliver the handler's
 * messages, and calls runService to carry out the starts and stops the activity has issued. The
 * tests check the dialog's texts, pause and resume, resume after a broken read or a 416, error
 * texts with or without a retry, and the foreground notification.
 */
package com.galvotia.swredux;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.galvotia.swredux.WelcomeActivityTest.visibility;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    /**
     * Prefix of the meta-data keys; setUp adds url, sizeMain and sizePatch to it.
     */
    private static final String META = "com.galvotia.swredux.ObbDownload.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Maps a file name to the body that the dispatcher serves; tests remove or replace entries to
     * get a 404 or a body of the wrong size.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Replies used before the file map, one per request, in order, whichever file is asked for.
     */
    private final Deque<MockResponse> scripted = new ArrayDeque<>();
    /**
     * 10000 bytes, which the dialog shows as 9.8 KB (10000 / 1024 = 9.77).
     */
    private final byte[] main = new byte[10000];
    private final byte[] patch = new byte[3000];
    private ObbDownloadFileInfo info;
    /**
     * The running service, or null once it has stopped, as after a pause.
     */
    private ObbDownloadService service;

    /** An expansion file's reply from byte from on, as the stand-in server sends it. */
    private static MockResponse obb(byte[] body, int from) {
        // A whole file is answered 200 and a resumed one 206, with the content type the service
        // accepts and the body from byte from to the end.
        return new MockResponse().setResponseCode(from == 0 ? 200 : 206)
                .setHeader("Content-Type", "application/vnd.android.obb")
                .setBody(new Buffer().write(body, from, body.length - from));
    }

    @Before
    public void setUp() throws Exception {
        // The server serves the files by name with byte ranges, unless a test scripts the reply.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // poll() removes the reply, so each scripted reply answers only one request.
                if (!scripted.isEmpty())
                    return scripted.poll();
                // The path minus its leading slash is the file name.
                byte[] body = files.get(request.getPath().substring(1));
                String range = request.getHeader("Range");
                // Every non-digit is stripped, so bytes=5000- becomes 5000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (body == null)
                    return new MockResponse().setResponseCode(404);
                // A start at or past the end, as bytes=10000- for main, gets 416.
                return from < body.length ? obb(body, from) : new MockResponse().setResponseCode(416);
            }
        });
        server.start();
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The URL ends in a slash because the service appends the file name to it directly.
        meta.putString(META + "url", server.url("/").toString());
        meta.putInt(META + "sizeMain", main.length);
        meta.putInt(META + "sizePatch", patch.length);
        // Fixed seeds give the same bytes on every run, and different seeds keep main and patch
        // apart.
        new Random(1).nextBytes(main);
        new Random(2).nextBytes(patch);
        // Built after the meta-data is set, so the names and sizes come from the values above.
        info = new ObbDownloadFileInfo(app);
        files.put(info.getMainFileName(), main);
        files.put(info.getPatchFileName(), patch);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // The service's executor is static and has one thread, so a download left running would
        // hold up the next test's download.
        if (service != null)
            service.onDestroy();
        server.shutdown();
    }

    private void runService() {
        service = Start.runService(app, service);
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, roughly 10 s, before the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            runService();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runService();
    }

    private ActivityController<WelcomeActivity> launch() {
        ActivityController<WelcomeActivity> controller = WelcomeActivityTest.launch(app);
        runService();
        return controller;
    }

    private void waitUntilClosed(Activity activity) throws InterruptedException {
        waitUntil(() -> visibility(activity, R.id.welcome_dialog_frame) == View.GONE);
    }

    private void waitUntilDownloading(Activity activity) throws InterruptedException {
        // "0%|" matches 0% or empty text, so this waits until some progress is shown.
        waitUntil(() -> !text(activity, R.id.welcome_obb_download_percentage).matches("0%|"));
    }

    private void assertFilesInPlace() throws Exception {
        assertArrayEquals(main, Files.readAllBytes(new File(info.getDirectory(), info.getMainFileName()).toPath()));
        assertArrayEquals(patch, Files.readAllBytes(new File(info.getDirectory(), info.getPatchFileName()).toPath()));
    }

    @Test
    public void downloadDialogFetchesMainThenPatchAndCloses() throws Exception {
        // 4000 bytes every 300 ms splits main into three chunks, so the dialog can be seen in the
        // middle of the download.
        scripted.add(obb(main, 0).throttleBody(4000, 300, TimeUnit.MILLISECONDS));
        WelcomeActivity activity = launch().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_obb_download_frame));
        waitUntilDownloading(activity);
        assertEquals("Downloading game data", text(activity, R.id.welcome_obb_download_message));
        assertTrue(text(activity, R.id.welcome_obb_download_size).endsWith(" / 9.8 KB"));

        waitUntilClosed(activity);
        assertFilesInPlace();
        // Requests come in file order: main, then patch.
        assertEquals("/" + info.getMainFileName(), server.takeRequest().getPath());
        assertEquals("/" + info.getPatchFileName(), server.takeRequest().getPath());
        assertFalse(ObbDownloadService.needToDownloadData(app));
    }

    @Test
    public void dialogShowsFileSizePercentageSpeedAndTimeLeftOrPaused() throws Exception {
        WelcomeActivity activity = WelcomeActivityTest.launch(app).get();
        Messenger messenger = shadowOf(app).getNextStartedService()
                .getParcelableExtra(ObbDownloadService.EXTRA_MESSENGER);
        // 1 MB of 3 MB shows as 33%, the 33.3 truncated.
        ObbDownloadProgress progress = new ObbDownloadProgress();
        progress.setTotal(3L << 20);
        progress.setDownloaded(1L << 20);
        progress.setSpeedEstimates(512 << 10, 150);
        // what 1 is progress, and arg1 1 names the patch, hence the update message.
        Message message = Message.obtain(null, 1, 1, 0);
        message.getData().putParcelable("progress", progress);
        messenger.send(message);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Downloading game update", text(activity, R.id.welcome_obb_download_message));
        assertEquals("1.0 MB / 3.0 MB", text(activity, R.id.welcome_obb_download_size));
        assertEquals("33%", text(activity, R.id.welcome_obb_download_percentage));
        assertEquals("512.0 KB/s", text(activity, R.id.welcome_obb_download_speed));
        assertEquals("2 minutes left", text(activity, R.id.welcome_obb_download_time));
        assertEquals("Pause", text(activity, R.id.welcome_obb_download_toggle));

        activity.findViewById(R.id.welcome_obb_download_toggle).performClick();
        // Pause stops the service outright.
        assertEquals(ObbDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Paused", text(activity, R.id.welcome_obb_download_speed));
        assertEquals("", text(activity, R.id.welcome_obb_download_time));
        assertEquals("Resume", text(activity, R.id.welcome_obb_download_toggle));
    }

    @Test
    public void unreachableServerShowsWaitingForConnection() throws Exception {
        // With the server down, the first connection fails and the dialog waits for the network
        // instead of showing an error.
        server.shutdown();
        WelcomeActivity activity = launch().get();
        waitUntil(() -> text(activity, R.id.welcome_obb_download_speed).equals("Waiting for connection"));
    }

    @Test
    public void pauseKeepsPartialFileAndResumeContinuesItWithRange() throws Exception {
        // 2000 bytes every 300 ms keeps main downloading long enough to pause it.
        scripted.add(obb(main, 0).throttleBody(2000, 300, TimeUnit.MILLISECONDS));
        WelcomeActivity activity = launch().get();
        waitUntilDownloading(activity);

        click(activity, R.id.welcome_obb_download_toggle);
        assertNull(service);
        assertEquals("Resume", text(activity, R.id.welcome_obb_download_toggle));

        click(activity, R.id.welcome_obb_download_toggle);
        waitUntilClosed(activity);
        assertFilesInPlace();
        // The first request asks for the whole file; the resumed one asks from the nonzero length
        // of the .tmp file.
        assertNull(server.takeRequest().getHeader("Range"));
        String range = server.takeRequest().getHeader("Range");
        assertTrue(range, range.matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void failedReadIsResumedWithRange() throws Exception {
        // MockWebServer cuts the connection halfway through the body, after 5000 of the 10000
        // bytes, hence bytes=5000-.
        scripted.add(obb(main, 0).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        WelcomeActivity activity = launch().get();
        waitUntilClosed(activity);
        assertFilesInPlace();
        server.takeRequest();
        assertEquals("bytes=5000-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void completeTmpAnswered416IsAskedWholeAndMovedIntoPlace() throws Exception {
        // A .tmp already holding all 10000 bytes makes the resume ask from 10000, which gets 416;
        // main is then asked for whole.
        new File(info.getDirectory()).mkdirs();
        Files.write(new File(info.getDirectory(), info.getMainFileName() + ".tmp").toPath(), main);
        WelcomeActivity activity = launch().get();
        waitUntilClosed(activity);
        assertFilesInPlace();
        assertEquals("bytes=10000-", server.takeRequest().getHeader("Range"));
        assertNull(server.takeRequest().getHeader("Range"));
    }

    @Test
    public void errorsShowTheirTextAndRetryOnlyWhereItHelps() throws Exception {
        // With main removed the server answers 404, shown as not found with no retry button.
        files.remove(info.getMainFileName());
        WelcomeActivity activity = launch().get();
        waitUntil(() -> visibility(activity, R.id.welcome_obb_download_error) == View.VISIBLE);
        assertEquals("The game data was not found on the download server.",
                text(activity, R.id.welcome_obb_download_error));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.welcome_obb_download_toggle));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.welcome_obb_download_stats));

        // One byte too many is a wrong size, which also offers no retry.
        files.put(info.getMainFileName(), new byte[main.length + 1]);
        WelcomeActivity wrongSize = launch().get();
        waitUntil(() -> visibility(wrongSize, R.id.welcome_obb_download_error) == View.VISIBLE);
        assertEquals("The download server sent the wrong file.", text(wrongSize, R.id.welcome_obb_download_error));
        assertEquals(View.INVISIBLE, visibility(wrongSize, R.id.welcome_obb_download_toggle));

        // A .tmp that cannot be written to: a retry helps once the storage is fixed.
        files.put(info.getMainFileName(), main);
        File tmp = new File(info.getDirectory(), info.getMainFileName() + ".tmp");
        // A directory at the .tmp path makes the write fail, an error for which a retry is
        // offered.
        assertTrue(tmp.mkdirs());
        WelcomeActivity unwritable = launch().get();
        waitUntil(() -> visibility(unwritable, R.id.welcome_obb_download_error) == View.VISIBLE);
        assertEquals("The game data cannot be saved. Check the free space in storage.",
                text(unwritable, R.id.welcome_obb_download_error));
        assertEquals("Retry", text(unwritable, R.id.welcome_obb_download_toggle));
        assertEquals(View.VISIBLE, visibility(unwritable, R.id.welcome_obb_download_toggle));

        assertTrue(tmp.delete());
        // Once the directory is gone, Retry starts the download again and it finishes.
        click(unwritable, R.id.welcome_obb_download_toggle);
        waitUntilClosed(unwritable);
        assertFilesInPlace();
    }

    @Test
    public void downloadGoesOnInBackgroundAndRecreatedActivityShowsIt() throws Exception {
        // 1000 bytes every 300 ms makes main last about 3 s, long enough for the lifecycle steps
        // below.
        scripted.add(obb(main, 0).throttleBody(1000, 300, TimeUnit.MILLISECONDS));
        ActivityController<WelcomeActivity> controller = launch();
        waitUntilDownloading(controller.get());

        // A stopped activity starts the service as in the background, so it goes into the
        // foreground with a notification titled for the main file.
        controller.pause().stop();
        runService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading game data",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Back in the foreground, the service leaves the foreground.
        controller.restart().resume();
        runService();
        assertTrue(shadowOf(service).isForegroundStopped());

        String percentage = text(controller.get(), R.id.welcome_obb_download_percentage);
        // The recreated activity gets the service's next progress through its own messenger and
        // shows the same file and percentage.
        controller.recreate();
        runService();
        WelcomeActivity recreated = controller.get();
        assertEquals("Downloading game data", text(recreated, R.id.welcome_obb_download_message));
        assertEquals(percentage, text(recreated, R.id.welcome_obb_download_percentage));

        // Back while downloading: with no activity left, the notification stays to the end.
        controller.pause().stop().destroy();
        runService();
        assertFalse(shadowOf(service).isForegroundStopped());
        waitUntil(() -> !ObbDownloadService.needToDownloadData(app));
        assertFilesInPlace();
    }
}
