/*
 * Tests MegawangActivity under Robolectric by calling its methods and reading its fields through
 * reflection, the way the native engine reaches them. The activity is driven through
 * ActivityController, and idle() runs the main looper so that posted callbacks finish before each
 * assertion. The tests cover which achievements backend initializeCgs builds, how that backend's
 * connection follows pause, resume and activity results, video playback into a SurfaceTexture
 * until completion or error, and the display density reported to the engine.
 */
package com.galvotia.swredux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MegawangActivityTest {
    /**
     * The 4x4 identity matrix as 16 floats; getVideoMatrix must return exactly this once a frame
     * has arrived.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Calls a method of the activity as the engine does through JNI. */
    @SuppressWarnings("unchecked")
    private static <T> T engine(MegawangActivity activity, String name, Object... args) throws Exception {
        // The match is on the name alone, so the arguments must fit the first declared method of
        // that name; invoke unboxes values such as 10L and 7 into long and int parameters.
        for (Method method : MegawangActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Without setAccessible, invoke throws IllegalAccessException for a method that is
                // not public.
                method.setAccessible(true);
                // The unchecked cast is only checked where the caller assigns the result, so a
                // wrong expected type fails there; a void method returns null.
                return (T) method.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(MegawangActivity activity, String name) throws Exception {
        // getDeclaredField sees only fields declared in MegawangActivity itself, not inherited
        // ones.
        Field field = MegawangActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * The one-element array lets the lambda write the result; it is read right after setCallback,
     * so 0 comes back if the callback has not run by then, and an unknown id throws
     * NullPointerException.
     */
    private static float storedProgress(String id) {
        float[] progress = new float[1];
        new AchievementsClient().getAchievements().setCallback(
                response -> progress[0] = response.getAchievementsMap().get(id).getProgress());
        return progress[0];
    }

    private static void idle() {
        // idle() runs only the tasks that are due now; the video tests use idleFor to move the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void episodeTapStartsGameWithAddonAndPauseResumeReachBackend() throws Exception {
        // The intent that WelcomeActivity starts after two clicks on page 2 is handed to the game,
        // which must read addon 2 from it.
        WelcomeActivityTest.readyToPlay(app);
        WelcomeActivity welcome = WelcomeActivityTest.launch(app).get();
        shadowOf(WelcomeActivityTest.page(welcome, 2)).checkedPerformClick();
        shadowOf(WelcomeActivityTest.page(welcome, 2)).checkedPerformClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();

        // With the manufacturer set to Amazon before setup, initializeCgs builds the GameCircle
        // backend, which disconnects on pause and connects again on resume.
        ShadowBuild.setManufacturer("Amazon");
        ActivityController<MegawangActivity> controller =
                Robolectric.buildActivity(MegawangActivity.class, intent).setup();
        MegawangActivity game = controller.get();
        assertEquals(2, field(game, "mAddon"));
        CgsService cgs = engine(game, "initializeCgs");
        cgs.connect();
        // The GameCircle connection only completes once the looper runs, so isConnected stays
        // false until idle().
        idle();
        assertTrue(cgs.isConnected());
        controller.pause();
        assertFalse(cgs.isConnected());
        controller.resume();
        idle();
        assertTrue(cgs.isConnected());
    }

    @Test
    public void googlePlayBackendSendsAchievementsWhileConnected() throws Exception {
        MegawangActivity game = Robolectric.buildActivity(MegawangActivity.class).setup().get();
        CgsService cgs = engine(game, "initializeCgs");
        assertTrue(cgs instanceof GooglePlayCgsService);
        // A second call returns the same instance, so each activity has one backend.
        assertSame(cgs, engine(game, "initializeCgs"));

        cgs.connect();
        assertTrue(cgs.isConnected());
        cgs.unlockAchievement(CgsService.ACHIEVEMENT_KABOOM);
        // The backend's calls are checked through the static unlocked set and steps map of
        // Games.Achievements, keyed by achievement id.
        assertTrue(Games.Achievements.unlocked.contains("CgkIo_uA57kCEAIQAg"));
        cgs.incrementAchievement(CgsService.ACHIEVEMENT_ZILLACIDE);
        cgs.incrementAchievement(CgsService.ACHIEVEMENT_ZILLACIDE);
        // Two increments of the same achievement add up to 2 steps.
        assertEquals(2, (int) Games.Achievements.steps.get("CgkIo_uA57kCEAIQEA"));
        cgs.showAchievementsOverlay();
        // The overlay is started for a result with REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY, so that
        // onActivityResult can tell its answer apart.
        assertEquals(MegawangActivity.REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY,
                shadowOf(game).getNextStartedActivityForResult().requestCode);

        cgs.disconnect();
        assertFalse(cgs.isConnected());
        // After a disconnect an unlock is not passed on, so the id stays absent.
        cgs.unlockAchievement(CgsService.ACHIEVEMENT_SNAKE);
        assertFalse(Games.Achievements.unlocked.contains("CgkIo_uA57kCEAIQBA"));
    }

    @Test
    public void googlePlayKeepsOneAttemptAndFollowsActivityResults() throws Exception {
        MegawangActivity game = Robolectric.buildActivity(MegawangActivity.class).setup().get();
        GooglePlayCgsService cgs = engine(game, "initializeCgs");
        cgs.connect();
        cgs.disconnect();

        PendingIntent signIn = PendingIntent.getActivity(app, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution makes the backend start its PendingIntent with
        // REQUEST_GOOGLE_PLAY_RESOLUTION.
        cgs.onConnectionFailed(new ConnectionResult(4, signIn));
        assertEquals(MegawangActivity.REQUEST_GOOGLE_PLAY_RESOLUTION, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // While that resolution is outstanding, connect() does nothing, so only one attempt runs
        // at a time.
        cgs.connect();
        assertFalse(cgs.isConnected());
        // A cancelled resolution ends the attempt without connecting; the next connect() then
        // succeeds.
        game.onActivityResult(MegawangActivity.REQUEST_GOOGLE_PLAY_RESOLUTION, Activity.RESULT_CANCELED, null);
        assertFalse(cgs.isConnected());
        cgs.connect();
        assertTrue(cgs.isConnected());

        // RESULT_RECONNECT_REQUIRED from the games activity drops the connection.
        game.onActivityResult(MegawangActivity.REQUEST_GOOGLE_PLAY_GAMES_ACTIVITY,
                GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(cgs.isConnected());
        cgs.onConnectionFailed(new ConnectionResult(4, signIn));
        // RESULT_OK for the resolution connects at once, without another call to connect().
        game.onActivityResult(MegawangActivity.REQUEST_GOOGLE_PLAY_RESOLUTION, Activity.RESULT_OK, null);
        assertTrue(cgs.isConnected());

        // A suspension holds connect() back until a disconnect.
        cgs.disconnect();
        cgs.onConnectionSuspended(1);
        cgs.connect();
        assertFalse(cgs.isConnected());
        cgs.disconnect();
        cgs.connect();
        assertTrue(cgs.isConnected());
    }

    @Test
    public void gameCircleWaitsForResumeAndKeepsStepsAsPercentages() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        AchievementsClient service = new AchievementsClient();
        // The progress is placed in AchievementsClient before the activity exists; the backend
        // loads it only once it has connected after resume.
        service.updateProgress("COOKIES", 30f);
        service.updateProgress("SINGAPORE", 100f);
        service.updateProgress("PACHINKO", 50f);
        ActivityController<MegawangActivity> controller = Robolectric.buildActivity(MegawangActivity.class).create();
        CgsService cgs = engine(controller.get(), "initializeCgs");
        assertTrue(cgs instanceof GameCircleCgsService);
        cgs.connect();
        // connect() before the first resume does not connect.
        assertFalse(cgs.isConnected());
        controller.start().resume();
        idle();
        assertTrue(cgs.isConnected());

        cgs.incrementAchievement(CgsService.ACHIEVEMENT_COOKIES);
        // COOKIES goes from the loaded 30 to 32, so one increment of this achievement adds 2
        // percentage points.
        assertEquals(32f, storedProgress("COOKIES"), 0.001f);
        // SINGAPORE was loaded complete, so no further progress is sent.
        service.updateProgress("SINGAPORE", 0f);
        cgs.unlockAchievement(CgsService.ACHIEVEMENT_SINGAPORE);
        assertEquals(0f, storedProgress("SINGAPORE"), 0f);

        // Pause and resume reconnect and load the progress again.
        controller.pause();
        service.updateProgress("PACHINKO", 80f);
        controller.resume();
        idle();
        cgs.incrementAchievement(CgsService.ACHIEVEMENT_PACHINKO);
        // PACHINKO is loaded again as 80 on resume, and one increment gives 90; a base of the
        // earlier 50 would have given 60.
        assertEquals(90f, storedProgress("PACHINKO"), 0.001f);

        // An answer that comes after a pause has ended its attempt is not used; resume connects again.
        controller.pause().resume().pause();
        idle();
        assertFalse(cgs.isConnected());
        controller.resume();
        idle();
        assertTrue(cgs.isConnected());
        cgs.disconnect();
        assertFalse(cgs.isConnected());
    }

    @Test
    public void videoPlaysFileRegionIntoTextureUntilCompletion() throws Exception {
        File file = File.createTempFile("video", ".bin");
        // A 100-byte file, of which playVideo gets the region that starts at byte 10 and is 50
        // bytes long; MediaInfo gives a 1000 ms duration and no preparation delay.
        Files.write(file.toPath(), new byte[100]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        MegawangActivity game = Robolectric.buildActivity(MegawangActivity.class).setup().get();
        engine(game, "playVideo", file.getPath(), 10L, 50L, 7);
        assertEquals(0, (int) engine(game, "getVideoPosition"));
        // requestVideoFrame gives 1 while playing with no new frame, 2 once after a frame has
        // come, and 0 when no video is loaded.
        assertEquals(1, (int) engine(game, "requestVideoFrame"));

        // postEventFromNative is the private static method through which SurfaceTexture reports a
        // new frame; calling it with the activity's texture queues the frame-available callback,
        // and idle() runs it.
        Method frame = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        frame.setAccessible(true);
        frame.invoke(null, new WeakReference<>(field(game, "mVideoSurfaceTexture")));
        idle();
        assertEquals(2, (int) engine(game, "requestVideoFrame"));
        assertEquals(1, (int) engine(game, "requestVideoFrame"));
        assertArrayEquals(IDENTITY, engine(game, "getVideoMatrix"), 0f);

        // Moving the clock 400 ms puts the position at 400; another 1000 ms passes the 1000 ms
        // duration, so completion releases the texture and the position reads -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, (int) engine(game, "getVideoPosition"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(-1, (int) engine(game, "getVideoPosition"));
        assertEquals(null, field(game, "mVideoSurfaceTexture"));
    }

    @Test
    public void stopMissingFileAndErrorsLeaveNoVideo() throws Exception {
        File file = File.createTempFile("video", ".bin");
        MediaInfo failing = new MediaInfo(1000, 0);
        // The player fails 100 ms into playback, so after 200 ms the error has cleared the video
        // and mVideoStream is null.
        failing.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        MegawangActivity game = Robolectric.buildActivity(MegawangActivity.class).setup().get();

        // A file that does not exist leaves no video at once, with position -1.
        engine(game, "playVideo", file.getPath() + ".missing", 0L, 1L, 7);
        assertEquals(-1, (int) engine(game, "getVideoPosition"));

        engine(game, "playVideo", file.getPath(), 0L, 1L, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(-1, (int) engine(game, "getVideoPosition"));
        assertEquals(null, field(game, "mVideoStream"));

        engine(game, "playVideo", file.getPath(), 0L, 1L, 7);
        // stopVideo right after the start leaves position -1 and no frame to request.
        engine(game, "stopVideo");
        assertEquals(-1, (int) engine(game, "getVideoPosition"));
        assertEquals(0, (int) engine(game, "requestVideoFrame"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayDensityIsTheDisplaysOrOne() throws Exception {
        MegawangActivity game = Robolectric.buildActivity(MegawangActivity.class).setup().get();
        // The xhdpi qualifier gives density 2; a display density of 0 is reported as 1.
        assertEquals(2f, (float) engine(game, "getDisplayDensity"), 0f);
        shadowOf(game.getWindowManager().getDefaultDisplay()).setDensity(0f);
        assertEquals(1f, (float) engine(game, "getDisplayDensity"), 0f);
    }
}
