/*
 * Checks the welcome screen under Robolectric by launching it through the manifest's launch intent
 * and reading its views: the panorama behind an episode pager, the pager's pages, and the frames
 * for storage permission, missing expansion files and a missing controller. Any setup such as
 * readyToPlay or a preference must happen before launch, because the frames are checked as launch
 * leaves them. Robolectric gives each test a fresh application, so permissions, files and
 * preferences do not carry over between tests.
 */
package com.galvotia.swredux;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity as the launcher does: through the manifest's MAIN intent. */
    static ActivityController<WelcomeActivity> launch(Context context) {
        // Resolved from the manifest's MAIN/LAUNCHER entry, so the assert below fails if the
        // launcher entry names another activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and makes the window visible, so the views
        // are laid out and the first dialog choice is already made.
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static View page(Activity activity, int position) {
        // Tags are compared with equals, so the adapter must tag pages with Integer positions; a
        // position the pager has not instantiated gives null.
        return ((ViewPager) activity.findViewById(R.id.welcome_episode_pager)).findViewWithTag(position);
    }

    /** Storage granted and the expansion files in place: the welcome screen shows no dialog. */
    static void readyToPlay(Application app) throws IOException {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ObbDownloadFileInfo info = new ObbDownloadFileInfo(app);
        // The mkdirs result is ignored because the directory may already exist; createNewFile must
        // return true, so the files must not exist yet.
        new File(info.getDirectory()).mkdirs();
        // The files stay empty: the tests below expect existence alone to hide the download
        // dialog.
        assertTrue(new File(info.getDirectory(), info.getMainFileName()).createNewFile());
        assertTrue(new File(info.getDirectory(), info.getPatchFileName()).createNewFile());
    }

    @Test
    public void launcherOpensPanoramaAndPagerOnLastEpisode() throws Exception {
        readyToPlay(app);
        // The name matches what Activity.getPreferences uses for this activity, its local class
        // name. commit writes synchronously, so the value is stored before launch. A stored
        // episode of 1 selects pager item 0.
        app.getSharedPreferences("WelcomeActivity", Context.MODE_PRIVATE).edit().putInt("episode", 1).commit();
        WelcomeActivity activity = launch(app).get();

        // The content frame's first child is the layout root inflated by setContentView, and the
        // panorama is expected as that root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof PanoramaView);
        assertTrue(root.getChildAt(0).isShown());
        ViewPager pager = activity.findViewById(R.id.welcome_episode_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < 3; ++i)
            assertTrue(page(activity, i) instanceof ImageButton && page(activity, i).isEnabled());
        assertEquals(View.GONE, visibility(activity, R.id.welcome_dialog_frame));

        // The tiles drawn span a view wider than one panorama width (1920 at this height) plus the
        // width that the scroll shifts them by.
        PanoramaView panorama = (PanoramaView) root.getChildAt(0);
        panorama.layout(0, 0, 2400, 1080);
        // onDraw is called directly rather than through draw; this works because the test shares
        // PanoramaView's package.
        panorama.onDraw(new Canvas());
        // Reads the private drawable by reflection, so renaming the field makes this throw
        // NoSuchFieldException.
        Field field = PanoramaView.class.getDeclaredField("mDrawable");
        field.setAccessible(true);
        Drawable drawable = (Drawable) field.get(panorama);
        // Converts the bounds into pixels at a height of 1080, where one intrinsic width spans
        // 1920. Example: with an intrinsic width of 1000, the bounds must be at least 2250 wide,
        // because 2250 * 1920 / 1000 = 4320 = 2400 + 1920.
        assertTrue(drawable.getBounds().width() * 1920f / drawable.getIntrinsicWidth() >= 2400 + 1920);
    }

    @Test
    public void tapTurnsToEpisodeThenStartsGameWithItsAddon() throws IOException {
        readyToPlay(app);
        WelcomeActivity activity = launch(app).get();
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(R.id.welcome_episode_pager);
        // With no stored episode, the pager opens on item 1.
        assertEquals(1, pager.getCurrentItem());

        // A tap on a page other than the current one only turns the pager to it.
        assertTrue(shadowOf(page(activity, 0)).checkedPerformClick());
        assertEquals(0, pager.getCurrentItem());
        assertNull(shadow.getNextStartedActivity());

        // A tap on the current page starts the game. Page 0 carries add-on 1, which is also the
        // value saved as the episode, matching the first test, where a stored 1 opens item 0.
        assertTrue(shadowOf(page(activity, 0)).checkedPerformClick());
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(MegawangActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(MegawangActivity.EXTRA_ADDON, -1));
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("episode", -1));
    }

    @Test
    public void permissionDialogAsksAgainOrOpensSettingsUntilGranted() {
        // Without readyToPlay, storage is not granted, so launch shows the permission frame,
        // disables the pages and requests the permission.
        WelcomeActivity activity = launch(app).get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_permission_frame));
        assertFalse(page(activity, 1).isEnabled());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The system still shows the request: the button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.welcome_permission_grant).performClick();
        // assertNotSame proves that the click made a new request rather than leaving the old one.
        assertNotSame(request, shadow.getLastRequestedPermission());
        // Clears the intents started so far, so that the next started activity read below is the
        // one the second click starts.
        shadowOf(app).clearNextStartedActivities();

        // It will not show it again: the button opens the app's settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.findViewById(R.id.welcome_permission_grant).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galvotia.swredux", settings.getDataString());

        String[] permissions = {WRITE_EXTERNAL_STORAGE};
        // An empty result array, as when the request is interrupted, leaves the permission frame
        // up.
        activity.onRequestPermissionsResult(0, permissions, new int[0]);
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_permission_frame));

        // A grant moves on to the next dialog: the game data is missing.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, visibility(activity, R.id.welcome_permission_frame));
        // No expansion files were created, so the download frame follows, and the pages stay
        // disabled.
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_obb_download_frame));
        assertFalse(page(activity, 1).isEnabled());
    }

    private ActivityController<WelcomeActivity> launchWithoutTouchscreen() throws IOException {
        readyToPlay(app);
        // readyToPlay comes first, so only the missing touchscreen can bring up a dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        return launch(app);
    }

    @Test
    public void controllerDialogShowsWithoutTouchscreenUntilController() throws IOException {
        ActivityController<WelcomeActivity> controller = launchWithoutTouchscreen();
        WelcomeActivity activity = controller.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_controller_frame));
        assertFalse(page(activity, 1).isEnabled());

        // A pad without sticks is not taken for a controller: it must be gamepad and joystick.
        InputManager inputManager = activity.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        // Pausing and resuming makes the activity look at the input devices again. A gamepad-only
        // source is not enough to hide the dialog.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.welcome_dialog_frame));

        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        controller.pause().resume();
        assertEquals(View.GONE, visibility(activity, R.id.welcome_dialog_frame));
        assertTrue(page(activity, 1).isEnabled());
    }

    @Test
    public void continueDismissesControllerDialogForGood() throws IOException {
        ActivityController<WelcomeActivity> controller = launchWithoutTouchscreen();
        controller.get().findViewById(R.id.welcome_controller_continue).performClick();
        assertEquals(View.GONE, visibility(controller.get(), R.id.welcome_dialog_frame));

        // The dialog stays hidden after the activity is destroyed and rebuilt, so the Continue
        // choice must outlive the instance.
        controller.recreate();
        assertEquals(View.GONE, visibility(controller.get(), R.id.welcome_dialog_frame));
        assertTrue(page(controller.get(), 1).isEnabled());
    }
}
