/*
 * Shows a three-page episode picker behind one dialog area that, in priority order, asks for
 * storage permission, runs a data download through a background service, or asks for a game
 * controller; the episode buttons are enabled only while no dialog is shown. updateDialog is the
 * central decision point: lifecycle callbacks, button clicks, the permission result, input-device
 * events and download-result messages all call it to recompute which dialog applies. Download
 * state (current file, status, progress) lives in fields that ObbDownloadHandler updates from
 * service messages, and it is saved to and restored from the instance-state bundle. While a
 * download is running, onStop, onRestart and onDestroy each send the service a messenger-change
 * intent. Choosing an episode stores it in preferences, launches the game activity and finishes
 * this one.
 */
package com.galvotia.swredux;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.hardware.input.InputManager.InputDeviceListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnTouchModeChangeListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import ru.lenovo.banner_2;

/**
 * Serves as the click listener for the three dialog buttons (permission grant, download toggle,
 * controller continue), which onClick tells apart by view id.
 */
public class WelcomeActivity extends Activity
                             implements OnClickListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value across activity recreation.
     */
    private static final String STATE_USING_OBB = "usingObb";
    private static final String STATE_OBB_DOWNLOAD_FILE = "obbDownloadFile";
    private static final String STATE_OBB_DOWNLOAD_STATUS = "obbDownloadStatus";
    private static final String STATE_OBB_DOWNLOAD_PROGRESS = "obbDownloadProgress";
    private static final String STATE_CHECK_CONTROLLER = "checkController";

    /**
     * Values for mObbDownloadFile, which also arrive in arg1 of service messages;
     * updateObbDownloadMessage shows an empty message for UNKNOWN or any value other than MAIN and
     * PATCH.
     */
    private static final int OBB_DOWNLOAD_FILE_UNKNOWN = -1;
    private static final int OBB_DOWNLOAD_FILE_MAIN = 0;
    private static final int OBB_DOWNLOAD_FILE_PATCH = 1;

    /**
     * Indices into vDialogFrames and vDialogFocusTargets, which onCreate sizes with DIALOG_COUNT
     * and updateDialog loops over up to DIALOG_COUNT; DIALOG_NONE is checked before any array
     * access and is never used as an index.
     */
    private static final int DIALOG_NONE = -1;
    private static final int DIALOG_PERMISSION = 0;
    private static final int DIALOG_OBB_DOWNLOAD = 1;
    private static final int DIALOG_CONTROLLER = 2;
    private static final int DIALOG_COUNT = 3;

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 0;

    /**
     * True when the game data is not bundled in assets and must come from a downloaded file; it is
     * decided once in onCreate and restored from the saved state afterwards.
     */
    private boolean mUsingObb;
    private int mObbDownloadFile;
    // 0: downloading, 1: paused by the user, 2: finished; other values are reported as errors.
    private int mObbDownloadStatus;
    /**
     * Never null once onCreate has run, because updateObbDownloadStats dereferences it without a
     * check.
     */
    private ObbDownloadProgress mObbDownloadProgress;
    /**
     * Created lazily by startObbDownload and handed to the service so the service can post
     * messages back to ObbDownloadHandler.
     */
    private Messenger mObbDownloadMessenger;
    private InputManager mInputManager;
    /**
     * Registered in onResume only while mCheckController is set and unregistered in onPause; the
     * reference is kept across a pause so onResume can re-register the same instance.
     */
    private InputManager.InputDeviceListener mControllerListener;
    private boolean mCheckController;
    /**
     * Holds one of the DIALOG_* values and is assigned only in updateDialog; the field default is
     * 0, which equals DIALOG_PERMISSION.
     */
    private int mCurrentDialog;
    /**
     * Boxed tags set on each page view so findViewWithTag can find the page at a pager position;
     * the index equals the position.
     */
    private Integer[] mEpisodeKeys;
    private View vDialogFrame;
    /**
     * Per-dialog frame and the view that receives focus in non-touch mode, both filled in
     * onCreate.
     */
    private View[] vDialogFrames;
    private View[] vDialogFocusTargets;
    private ViewPager vEpisodePager;
    private Button vPermissionGrant;
    private TextView vObbDownloadMessage;
    private View vObbDownloadStats;
    private ProgressBar vObbDownloadProgress;
    private TextView vObbDownloadSize;
    private TextView vObbDownloadPercentage;
    private TextView vObbDownloadSpeed;
    private TextView vObbDownloadTime;
    private TextView vObbDownloadError;
    private Button vObbDownloadToggle;
    private Button vControllerContinue;

    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Requires all requested source bits to be present on a single device, because (sources &
     * source) == source. With SOURCE_GAMEPAD | SOURCE_JOYSTICK, a device that reports only the
     * gamepad bit does not count. Returns false when no devices are listed.
     */
    private boolean isInputSourceConnected(int source)
    {
        int[] deviceIds = mInputManager.getInputDeviceIds();
        for (int i = 0; i < deviceIds.length; ++i)
        {
            InputDevice device = mInputManager.getInputDevice(deviceIds[i]);
            if (device != null && (device.getSources() & source) == source)
                return true;
        }
        return false;
    }

    /**
     * Static and holding only a weak reference, so messages still queued from the service do not
     * keep a destroyed activity alive; once the activity has been collected, messages are dropped.
     * It is created in startObbDownload on the UI thread, so it handles messages on the main
     * looper.
     */
    private static class ObbDownloadHandler extends Handler
    {
        private final WeakReference<WelcomeActivity> mActivity;

        public ObbDownloadHandler(WelcomeActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WelcomeActivity activity = mActivity.get();
            if (activity == null)
                return;
            Bundle data = msg.getData();
            switch (msg.what)
            {
            // The progress parcelable may be absent, in which case the previous progress is kept.
            case ObbDownloadRunnable.MESSAGE_DOWNLOAD_PROGRESS:
                // Progress update: arg1 is the file being downloaded.
                int file = msg.arg1;
                // Rebuilds the message text only when the reported file differs, so repeated
                // progress messages for the same file do not reset it.
                if (activity.mObbDownloadFile != file)
                {
                    activity.mObbDownloadFile = file;
                    activity.updateObbDownloadMessage();
                }
                ObbDownloadProgress progress =
                        data.getParcelable(ObbDownloadRunnable.MESSAGE_DATA_DOWNLOAD_PROGRESS_KEY);
                if (progress != null)
                {
                    activity.mObbDownloadProgress = progress;
                    activity.updateObbDownloadStats();
                }
                break;
            // A finished status (2) triggers a re-check of the dialog, so a completed download can
            // close the download dialog once needToDownloadData no longer reports missing data.
            case ObbDownloadRunnable.MESSAGE_DOWNLOAD_RESULT:
                // Status change: arg1 is the file, arg2 the new status.
                int status = msg.arg2;
                activity.mObbDownloadFile = msg.arg1;
                activity.mObbDownloadStatus = status;
                activity.updateObbDownloadViews();
                if (status == 2)
                    activity.updateDialog(false);
                break;
            }
        }
    }

    /**
     * Reuses the existing messenger so every start of the service posts to the same handler;
     * startService hands the intent to the service whether or not it is already running.
     */
    private void startObbDownload()
    {
        if (mObbDownloadMessenger == null)
            mObbDownloadMessenger = new Messenger(new ObbDownloadHandler(this));
        Intent intent = new Intent(this, ObbDownloadService.class);
        intent.putExtra(ObbDownloadService.EXTRA_MESSENGER, mObbDownloadMessenger);
        startService(intent);
    }

    /**
     * Chooses the dialog in priority order: permission (only on API 23 and above), then download,
     * then controller, then none. The permission calls that need API 23 are reached only when
     * mCurrentDialog is DIALOG_PERMISSION, which is set only behind the SDK_INT check. Pass force
     * to reapply all visibility even when the chosen dialog equals the previous one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void updateDialog(boolean force)
    {
        int oldDialog = mCurrentDialog;

        // Determine the appropriate dialog to display.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            mCurrentDialog = DIALOG_PERMISSION;
        }
        else if (mUsingObb &&
                ObbDownloadService.needToDownloadData(this))
        {
            mCurrentDialog = DIALOG_OBB_DOWNLOAD;
            // A finished status from an earlier run is reset to 0, so the stats section shows
            // again and the block further down can start a new download.
            if (mObbDownloadStatus == 2)
                mObbDownloadStatus = 0;
        }
        else if (mCheckController && !isInputSourceConnected(
                InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
        {
            mCurrentDialog = DIALOG_CONTROLLER;
        }
        else
        {
            mCurrentDialog = DIALOG_NONE;
        }

        // Without force, nothing happens when the same dialog is chosen again, so the frequent
        // calls from onResume and device events do not repeat the permission request or restart
        // the download.
        if (force || mCurrentDialog != oldDialog)
        {
            if (mCurrentDialog != DIALOG_NONE)
            {
                // Update dialog visibility.

                for (int i = 0; i < DIALOG_COUNT; ++i)
                {
                    vDialogFrames[i].setVisibility(i == mCurrentDialog ? View.VISIBLE : View.GONE);
                }
                // Focus is moved only in non-touch (key or controller) mode; when the dialog has
                // no focus target, focus is cleared so it does not stay on the disabled pager
                // behind the dialog.
                if (!vDialogFrames[mCurrentDialog].isInTouchMode())
                {
                    View focusTarget = vDialogFocusTargets[mCurrentDialog];
                    if (focusTarget != null)
                    {
                        focusTarget.requestFocus();
                    }
                    else
                    {
                        View focus = getCurrentFocus();
                        if (focus != null)
                            focus.clearFocus();
                    }
                }

                // Request additional actions.

                if (mCurrentDialog == DIALOG_PERMISSION)
                    requestPermissions(PERMISSIONS_STORAGE, PERMISSIONS_REQUEST_STORAGE);
            }

            // The background frame and the enabled state of the pages change only when switching
            // between "some dialog" and "no dialog". For example, going from the permission dialog
            // to the download dialog leaves the pager disabled and untouched.
            if (force || (mCurrentDialog == DIALOG_NONE) != (oldDialog == DIALOG_NONE))
            {
                // Update background visibility.

                vDialogFrame.setVisibility(mCurrentDialog != DIALOG_NONE
                        ? View.VISIBLE
                        : View.GONE);
                int current = vEpisodePager.getCurrentItem();
                // Only pages that currently exist are found here; pages created later take their
                // enabled state from mCurrentDialog in instantiateItem.
                for (int i = 0; i < mEpisodeKeys.length; ++i)
                {
                    View view = vEpisodePager.findViewWithTag(mEpisodeKeys[i]);
                    if (view != null)
                    {
                        if (mCurrentDialog != DIALOG_NONE)
                        {
                            view.setEnabled(false);
                        }
                        else
                        {
                            view.setEnabled(true);
                            if (i == current && !view.isInTouchMode())
                                view.requestFocus();
                        }
                    }
                }
            }

            // Status 0 means a download should be running, so the service is started; paused (1)
            // or error statuses wait for the toggle button.
            if (mCurrentDialog == DIALOG_OBB_DOWNLOAD)
            {
                if (mObbDownloadStatus == 0)
                    startObbDownload();
                updateObbDownloadViews();
            }
        }
    }

    private void updateObbDownloadMessage()
    {
        // An empty message while the status is finished, even if a file number is still stored.
        if (mObbDownloadStatus == 2)
        {
            vObbDownloadMessage.setText("");
        }
        else
        {
            switch (mObbDownloadFile)
            {
            case OBB_DOWNLOAD_FILE_MAIN:
                vObbDownloadMessage.setText(R.string.obb_download_message_main);
                break;
            case OBB_DOWNLOAD_FILE_PATCH:
                vObbDownloadMessage.setText(R.string.obb_download_message_patch);
                break;
            default:
                vObbDownloadMessage.setText("");
                break;
            }
        }
    }

    /**
     * Progress is counted in 4096-byte units (shifted right by 12) so that long byte counts fit
     * the int range of ProgressBar. Example: total 10,000,000 and downloaded 5,000,000 give max
     * 2441, progress 1220 and "50%". A total below 4096 still gives a max of 1.
     */
    private void updateObbDownloadStats()
    {
        Resources res = getResources();

        int progress = 0;
        int progressMax = 0;
        String size = "";
        String percentage = "";
        CharSequence speed = "";
        String timeLeft = "";

        final ObbDownloadProgress p = mObbDownloadProgress;
        long total = p.getTotal();
        if (total > 0)
        {
            long curr = p.getDownloaded();
            progress = (int) (curr >> 12);
            progressMax = Math.max((int) (total >> 12), 1);
            size = ObbDownloadProgress.formatSize(res, curr) +
                    " / " + ObbDownloadProgress.formatSize(res, total);
            // The percentage is truncated, so 99.9% downloaded shows as 99%.
            percentage = (int) ((double) curr / (double) total * 100.0) + "%";
        }
        // When the total is unknown (0 or negative), the bar is shown empty with a max of 1 and
        // the size and percentage stay blank.
        if (progressMax > 0)
        {
            vObbDownloadProgress.setProgress(progress);
            vObbDownloadProgress.setMax(progressMax);
        }
        else
        {
            vObbDownloadProgress.setProgress(0);
            vObbDownloadProgress.setMax(1);
        }
        vObbDownloadSize.setText(size);
        vObbDownloadPercentage.setText(percentage);

        // A paused status shows the paused text whatever the speed; a positive speed is formatted;
        // -1 shows the waiting text; any other value leaves the speed blank.
        int s = p.getSpeed();
        if (mObbDownloadStatus == 1)
            speed = res.getText(R.string.obb_download_progress_paused);
        else if (s > 0)
            speed = ObbDownloadProgress.formatSpeed(res, s);
        else if (s == -1)
            speed = res.getText(R.string.obb_download_progress_waiting);
        vObbDownloadSpeed.setText(speed);

        // Time left is shown only while not paused, with a positive speed and a positive estimate.
        int t = -1;
        if (mObbDownloadStatus != 1 &&
            s > 0)
            t = p.getTimeLeft();
        if (t > 0)
            timeLeft = ObbDownloadProgress.formatTimeLeft(res, t);
        vObbDownloadTime.setText(timeLeft);
    }

    /**
     * The toggle is shown for running, paused, or any status that ObbDownloadStatus.retryNeeded
     * accepts. INVISIBLE rather than GONE keeps its space in the layout.
     */
    private void updateObbDownloadToggleButton()
    {
        boolean visible = false;

        int status = mObbDownloadStatus;
        if (status == 0 ||
            status == 1 ||
            ObbDownloadStatus.retryNeeded(status))
        {
            visible = true;
        }

        vObbDownloadToggle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible)
        {
            int str;
            if (status == 0)
                str = R.string.obb_download_button_pause;
            else if (status == 1)
                str = R.string.obb_download_button_resume;
            else
                str = R.string.obb_download_button_retry;
            vObbDownloadToggle.setText(str);
        }
    }

    /**
     * Running or paused shows the stats, finished shows neither stats nor error, and any other
     * status shows its error text. Stats are hidden with INVISIBLE so the dialog does not resize.
     */
    private void updateObbDownloadViews()
    {
        updateObbDownloadMessage();
        int status = mObbDownloadStatus;
        if (status == 0 ||
            status == 1)
        {
            vObbDownloadError.setVisibility(View.GONE);
            vObbDownloadStats.setVisibility(View.VISIBLE);
            updateObbDownloadStats();
        }
        else
        {
            vObbDownloadStats.setVisibility(View.INVISIBLE);
            if (status == 2)
            {
                vObbDownloadError.setVisibility(View.GONE);
            }
            else
            {
                vObbDownloadError.setText(ObbDownloadStatus.getTextResourceId(status));
                vObbDownloadError.setVisibility(View.VISIBLE);
            }
        }
        updateObbDownloadToggleButton();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClick(View view)
    {
        // Each case first checks that its dialog is still the current one, so a click on a dialog
        // that is no longer current is ignored.
        switch (view.getId())
        {
        case R.id.welcome_permission_grant:
            if (mCurrentDialog == DIALOG_PERMISSION)
            {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    // When the system reports that no rationale should be shown, the app's system
                    // settings page is opened instead of asking again. Coming back from it runs
                    // onResume, which re-checks the permission through updateDialog.
                    if (!shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    else
                    {
                        requestPermissions(PERMISSIONS_STORAGE, PERMISSIONS_REQUEST_STORAGE);
                    }
                }
                else
                {
                    // The permission is already granted, for example from the settings page, so
                    // the dialog choice is recomputed.
                    updateDialog(false);
                }
            }
            break;
        case R.id.welcome_obb_download_toggle:
            if (mCurrentDialog == DIALOG_OBB_DOWNLOAD)
            {
                switch (mObbDownloadStatus)
                {
                // Pausing stops the service and zeroes the speed estimates so the stats show the
                // paused text with no stale time left. Only the stats and the button are
                // refreshed; the message stays as it is.
                case 0:
                    stopService(new Intent(this, ObbDownloadService.class));
                    mObbDownloadProgress.setSpeedEstimates(0, 0);
                    mObbDownloadStatus = 1;
                    updateObbDownloadStats();
                    updateObbDownloadToggleButton();
                    break;
                // Resume (1) and retry from any error status both restart the download from status
                // 0.
                case 1:
                default:
                    mObbDownloadStatus = 0;
                    startObbDownload();
                    updateObbDownloadViews();
                }
            }
            break;
        case R.id.welcome_controller_continue:
            if (mCurrentDialog == DIALOG_CONTROLLER)
            {
                // Continuing without a controller turns the check off for the rest of this
                // activity, including after recreation, because the flag is saved, and it stops
                // listening for devices.
                mCheckController = false;
                if (mControllerListener != null)
                {
                    mInputManager.unregisterInputDeviceListener(mControllerListener);
                    mControllerListener = null;
                }
                updateDialog(false);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        banner_2.lenovo(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);

        vEpisodePager = (ViewPager) findViewById(R.id.welcome_episode_pager);
        vDialogFrame = findViewById(R.id.welcome_dialog_frame);
        vDialogFrames = new View[DIALOG_COUNT];
        vDialogFrames[DIALOG_PERMISSION] = findViewById(R.id.welcome_permission_frame);
        vDialogFrames[DIALOG_OBB_DOWNLOAD] = findViewById(R.id.welcome_obb_download_frame);
        vDialogFrames[DIALOG_CONTROLLER] = findViewById(R.id.welcome_controller_frame);
        vPermissionGrant = (Button) findViewById(R.id.welcome_permission_grant);
        vObbDownloadMessage = (TextView) findViewById(R.id.welcome_obb_download_message);
        vObbDownloadStats = findViewById(R.id.welcome_obb_download_stats);
        vObbDownloadProgress = (ProgressBar) findViewById(R.id.welcome_obb_download_progress);
        vObbDownloadSize = (TextView) findViewById(R.id.welcome_obb_download_size);
        vObbDownloadPercentage = (TextView) findViewById(R.id.welcome_obb_download_percentage);
        vObbDownloadSpeed = (TextView) findViewById(R.id.welcome_obb_download_speed);
        vObbDownloadTime = (TextView) findViewById(R.id.welcome_obb_download_time);
        vObbDownloadError = (TextView) findViewById(R.id.welcome_obb_download_error);
        vObbDownloadToggle = (Button) findViewById(R.id.welcome_obb_download_toggle);
        vControllerContinue = (Button) findViewById(R.id.welcome_controller_continue);

        vDialogFocusTargets = new View[DIALOG_COUNT];
        vDialogFocusTargets[DIALOG_PERMISSION] = vPermissionGrant;
        vDialogFocusTargets[DIALOG_OBB_DOWNLOAD] = vObbDownloadToggle;
        vDialogFocusTargets[DIALOG_CONTROLLER] = vControllerContinue;

        // With three pages and an offscreen limit of 2, every page stays instantiated from any
        // position, so findViewWithTag can find all of them.
        mEpisodeKeys = new Integer[] {0, 1, 2};
        vEpisodePager.setAdapter(new EpisodeAdapter());
        vEpisodePager.setOffscreenPageLimit(2);

        if (savedInstanceState == null)
        {
            // The preference stores the addon number: 1 selects page 0, 2 selects page 2, and 0 or
            // any other value selects the middle page. This mirrors the mapping in
            // EpisodeOnClickListener.
            int episode = getPreferences(MODE_PRIVATE).getInt("episode", 0);
            int pageIndex = episode == 1 ? 0 : episode == 2 ? 2 : 1;
            vEpisodePager.setCurrentItem(pageIndex);
        }

        vPermissionGrant.setOnClickListener(this);

        if (savedInstanceState != null)
        {
            // The defaults apply only when a key is missing from the bundle.
            mUsingObb = savedInstanceState.getBoolean(STATE_USING_OBB, true);
            mObbDownloadFile = savedInstanceState.getInt(STATE_OBB_DOWNLOAD_FILE,
                    OBB_DOWNLOAD_FILE_UNKNOWN);
            mObbDownloadStatus = savedInstanceState.getInt(STATE_OBB_DOWNLOAD_STATUS,
                    2);
            // A missing saved progress is replaced, because updateObbDownloadStats needs a
            // non-null object.
            mObbDownloadProgress = savedInstanceState.getParcelable(STATE_OBB_DOWNLOAD_PROGRESS);
            if (mObbDownloadProgress == null)
                mObbDownloadProgress = new ObbDownloadProgress();
        }
        else
        {
            // Opening the asset is only a presence probe; the stream is closed at once and a
            // failure to close is ignored.
            try
            {
                // Check if SW.GRP is packaged in assets.
                InputStream grpStream = getAssets().open("gameroot/SW.GRP");
                try
                {
                    grpStream.close();
                }
                catch (IOException e)
                {}
                mUsingObb = false;
            }
            catch (IOException e)
            {
                // SW.GRP is not packaged so we're using an OBB instead.
                mUsingObb = true;
            }

            mObbDownloadFile = OBB_DOWNLOAD_FILE_UNKNOWN;
            // A fresh start is idle (finished) until updateDialog decides that data has to be
            // downloaded.
            mObbDownloadStatus = 2;
            mObbDownloadProgress = new ObbDownloadProgress();
        }
        // The messenger is not restored, so the first startObbDownload in this instance creates a
        // new handler bound to this instance.
        mObbDownloadMessenger = null;
        vObbDownloadToggle.setOnClickListener(this);

        if (savedInstanceState != null)
        {
            mCheckController = savedInstanceState.getBoolean(STATE_CHECK_CONTROLLER, false);
        }
        else
        {
            // By default, only devices without a touchscreen are asked for a controller.
            mCheckController = !getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_TOUCHSCREEN);
        }
        vControllerContinue.setOnClickListener(this);

        // Forced because mCurrentDialog still holds its default of 0, which equals
        // DIALOG_PERMISSION; an unforced call that also chose the permission dialog would skip
        // setting the visibilities and requesting the permission.
        updateDialog(true);

        // Pad the pager so that each page's width follows its height.
        ViewTreeObserver observer = vEpisodePager.getViewTreeObserver();
        // Runs once the pager has a real size and then removes itself. The virtual width is h/1080
        // times 600·ratio clamped to 800–900. Example: 1920x1080 gives ratio 1.78 and 1067,
        // clamped to 900, so a padding of 510 on each side. At 1280x1080, 711 is raised to 800,
        // giving a padding of 240.
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Scale the width using the ratio (width/height), lower and upper bounds.
                float w = vEpisodePager.getWidth(), h = vEpisodePager.getHeight();
                if (w <= 0 || h <= 0)
                    return;
                vEpisodePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float ratio = w / h;
                float virtualWidth = h * (1.0f / 1080.0f);
                virtualWidth *= Math.min(Math.max(600.0f * ratio, 800.0f), 900.0f);
                int padding = (int) (0.5f * (w - virtualWidth));
                // A non-positive result leaves the existing padding unchanged.
                if (padding > 0)
                    vEpisodePager.setPadding(padding, 0, padding, 0);
            }
        });
        // On leaving touch mode, focus goes to the current dialog's target, or to the current page
        // when no dialog is shown, so key navigation has a starting point.
        observer.addOnTouchModeChangeListener(new OnTouchModeChangeListener()
        {
            @Override
            public void onTouchModeChanged(boolean isInTouchMode)
            {
                if (!isInTouchMode)
                {
                    if (mCurrentDialog != DIALOG_NONE)
                    {
                        View focusTarget = vDialogFocusTargets[mCurrentDialog];
                        if (focusTarget != null)
                        {
                            focusTarget.requestFocus();
                        }
                        else
                        {
                            View focus = getCurrentFocus();
                            if (focus != null)
                                focus.clearFocus();
                        }
                    }
                    else
                    {
                        View view = vEpisodePager.findViewWithTag(
                                mEpisodeKeys[vEpisodePager.getCurrentItem()]);
                        if (view != null)
                            view.requestFocus();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Sends the change-messenger action without a messenger extra while a download is running.
        if (mObbDownloadStatus == 0)
        {
            // Try to change the messenger before we're destroyed.
            Intent intent = new Intent(this, ObbDownloadService.class);
            intent.setAction("com.galvotia.swredux.ObbDownloadService.ACTION_CHANGE_MESSENGER");
            startService(intent);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Unregisters the listener but keeps the reference so onResume can register it again.
        if (mControllerListener != null)
            mInputManager.unregisterInputDeviceListener(mControllerListener);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Only the first result is examined, since a single permission is requested; a denial
        // leaves the permission dialog in place.
        if (requestCode == PERMISSIONS_REQUEST_STORAGE)
        {
            if (grantResults.length >= 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                updateDialog(false);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Re-sends the current messenger without the background flag that onStop set.
        if (mObbDownloadStatus == 0)
        {
            Intent intent = new Intent(this, ObbDownloadService.class);
            intent.setAction("com.galvotia.swredux.ObbDownloadService.ACTION_CHANGE_MESSENGER");
            intent.putExtra(ObbDownloadService.EXTRA_MESSENGER, mObbDownloadMessenger);
            startService(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A null handler delivers the device callbacks on the main looper; any added, changed or
        // removed device recomputes the dialog.
        if (mCheckController)
        {
            if (mControllerListener == null)
            {
                mControllerListener = new InputDeviceListener()
                {
                    @Override
                    public void onInputDeviceAdded(int deviceId)
                    {
                        updateDialog(false);
                    }

                    @Override
                    public void onInputDeviceChanged(int deviceId)
                    {
                        updateDialog(false);
                    }

                    @Override
                    public void onInputDeviceRemoved(int deviceId)
                    {
                        updateDialog(false);
                    }
                };
            }
            mInputManager.registerInputDeviceListener(mControllerListener, null);
        }

        // Picks up changes made while paused, such as a permission granted in the settings page.
        updateDialog(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saving the progress lets a recreated activity show the last stats before the service
        // reports again.
        savedInstanceState.putBoolean(STATE_USING_OBB, mUsingObb);
        savedInstanceState.putInt(STATE_OBB_DOWNLOAD_FILE, mObbDownloadFile);
        savedInstanceState.putInt(STATE_OBB_DOWNLOAD_STATUS, mObbDownloadStatus);
        savedInstanceState.putParcelable(STATE_OBB_DOWNLOAD_PROGRESS, mObbDownloadProgress);
        savedInstanceState.putBoolean(STATE_CHECK_CONTROLLER, mCheckController);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        // While downloading, hands the service the messenger together with EXTRA_IN_BACKGROUND set
        // to true.
        if (mObbDownloadStatus == 0)
        {
            Intent intent = new Intent(this, ObbDownloadService.class);
            intent.setAction("com.galvotia.swredux.ObbDownloadService.ACTION_CHANGE_MESSENGER");
            intent.putExtra(ObbDownloadService.EXTRA_MESSENGER, mObbDownloadMessenger);
            intent.putExtra(ObbDownloadService.EXTRA_IN_BACKGROUND, true);
            startService(intent);
        }

        super.onStop();
    }

    /**
     * Tapping the button of the current page launches that episode, and tapping a neighbouring
     * page scrolls to it. On the middle page with a pager aspect ratio of at least 21:9, any
     * button launches. Example: 2520x1080 gives 22680 ≥ 22680, so it launches.
     */
    private class EpisodeOnClickListener implements OnClickListener
    {
        private final int mPosition;

        public EpisodeOnClickListener(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View view)
        {
            int current = vEpisodePager.getCurrentItem();
            if (current == mPosition ||
                (current == 1 && vEpisodePager.getWidth() * 9 >= vEpisodePager.getHeight() * 21))
            {
                // Maps position 0 to addon 1, position 2 to addon 2 and the middle page to 0; the
                // value is stored so onCreate reopens the pager on the same page.
                int addon = mPosition == 0 ? 1 : mPosition == 2 ? 2 : 0;
                getPreferences(MODE_PRIVATE).edit().putInt("episode", addon).apply();
                Intent intent = new Intent(WelcomeActivity.this, MegawangActivity.class);
                intent.putExtra(MegawangActivity.EXTRA_ADDON, addon);
                startActivity(intent);
                // The fade transition is set both after starting the game activity and after
                // finish.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else
            {
                vEpisodePager.setCurrentItem(mPosition);
            }
        }
    }

    /**
     * Three fixed pages whose view objects are the page roots themselves, tagged with
     * mEpisodeKeys.
     */
    private class EpisodeAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position)
        {
            // Inflated without a parent and then added by hand, as PagerAdapter requires
            // instantiateItem to add the view itself.
            View v = getLayoutInflater().inflate(R.layout.page_episode, null);
            v.setTag(mEpisodeKeys[position]);
            viewGroup.addView(v);
            final ImageButton episodeButton = (ImageButton) v.findViewById(R.id.episode_button);
            episodeButton.setImageResource(position == 0 ? R.drawable.episode_wd :
                                           position == 2 ? R.drawable.episode_td :
                                                           R.drawable.episode_sw);
            episodeButton.setOnClickListener(new EpisodeOnClickListener(position));
            // Pages created after updateDialog has run match the current dialog state here.
            episodeButton.setEnabled(mCurrentDialog == DIALOG_NONE);
            // Scales the image to the button's height and centres it horizontally. Example: a
            // 400x600 drawable in a 500x900 button gives scale 1.5, a scaled width of 600 and a
            // translation of -50, so it is cropped evenly. The listener is not removed, so this
            // repeats on every layout.
            episodeButton.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    Drawable d = episodeButton.getDrawable();
                    if (d != null)
                    {
                        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
                        if (dw <= 0 || dh <= 0)
                            return;
                        Matrix m = new Matrix();
                        float scale = (float) episodeButton.getHeight() / dh;
                        m.setValues(new float[] {
                                scale, 0, 0.5f * (episodeButton.getWidth() - scale * dw),
                                0, scale, 0,
                                0, 0, 1
                        });
                        episodeButton.setImageMatrix(m);
                    }
                }
            });
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // Page objects are the page views themselves, so an identity comparison is enough.
            return o == view;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object o)
        {
            viewGroup.removeView((View) o);
        }
    }
}
