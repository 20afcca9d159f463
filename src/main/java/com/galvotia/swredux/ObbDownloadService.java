package com.galvotia.swredux;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads the expansion files that ObbDownloadFileInfo names and that are missing, main then
 * patch, each through an ObbDownloadRunnable, and reports to the messenger of WelcomeActivity:
 * what 1 is progress (arg1 the file, data "progress"), what 2 a status (arg1 the file, arg2 the
 * result, 2 when all files are there). The service stops itself after the status.
 */
public class ObbDownloadService extends Service {
    public static final String EXTRA_MESSENGER =
            "com.galvotia.swredux.ObbDownloadService.EXTRA_MESSENGER";
    public static final String EXTRA_IN_BACKGROUND =
            "com.galvotia.swredux.ObbDownloadService.EXTRA_IN_BACKGROUND";

    private static final String NOTIFICATION_CHANNEL = "obb_download";
    private static final int NOTIFICATION_ID = 1;

    // One worker for every instance, so a download interrupted by a pause has closed its .tmp file
    // before the next start resumes it.
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private Messenger mMessenger;
    private Future<?> mDownload;
    private int mFile;
    private ObbDownloadProgress mProgress;
    private boolean mInBackground;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Whatever the runnable sends after the service has stopped is dropped.
            if (mDownload == null)
                return;
            if (msg.what == ObbDownloadRunnable.MESSAGE_DOWNLOAD_PROGRESS) {
                Message m = Message.obtain(null, ObbDownloadRunnable.MESSAGE_DOWNLOAD_PROGRESS,
                        mFile, 0);
                m.setData(msg.getData());
                mProgress = msg.getData().getParcelable(
                        ObbDownloadRunnable.MESSAGE_DATA_DOWNLOAD_PROGRESS_KEY);
                send(m);
                updateNotification();
            } else if (msg.arg1 == 2) {
                downloadNextFile();
            } else {
                finish(msg.arg1);
            }
        }
    };

    /**
     * Returns the first file (0 main, 1 patch) that the manifest names and its directory lacks, or
     * -1.
     */
    private static int getMissingFile(ObbDownloadFileInfo info) {
        String[] names = {info.getMainFileName(), info.getPatchFileName()};
        for (int file = 0; file < names.length; ++file) {
            if (names[file] != null && !new File(info.getDirectory(), names[file]).exists())
                return file;
        }
        return -1;
    }

    public static boolean needToDownloadData(Context context) {
        return getMissingFile(new ObbDownloadFileInfo(context)) >= 0;
    }

    private void downloadNextFile() {
        ObbDownloadFileInfo info = new ObbDownloadFileInfo(this);
        int file = getMissingFile(info);
        if (file < 0) {
            finish(2);
            return;
        }
        mFile = file;
        mProgress = null;
        String name = file == 0 ? info.getMainFileName() : info.getPatchFileName();
        long size = file == 0 ? info.getMainSize() : info.getPatchSize();
        try {
            URL url = new URL(info.getUrl() + name);
            mDownload = sExecutor.submit(new ObbDownloadRunnable(this, url, size,
                    new File(info.getDirectory(), name).getPath(), mHandler));
        } catch (MalformedURLException e) {
            finish(6);
        }
        updateNotification();
    }

    private void finish(int status) {
        mDownload = null;
        send(Message.obtain(null, ObbDownloadRunnable.MESSAGE_DOWNLOAD_RESULT, mFile, status));
        stopSelf();
    }

    private void send(Message message) {
        if (mMessenger != null) {
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                // The activity is gone; it gets a new messenger to the service when it returns.
            }
        }
    }

    /**
     * In the background the service stays in the foreground, with the file and its progress in an
     * ongoing notification.
     */
    private void updateNotification() {
        if (!mInBackground || mDownload == null)
            return;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getText(mFile == 0 ? R.string.obb_download_message_main
                                                    : R.string.obb_download_message_patch))
                .setOngoing(true);
        if (mProgress != null && mProgress.getTotal() > 0) {
            builder.setProgress((int) (mProgress.getTotal() >> 12),
                            (int) (mProgress.getDownloaded() >> 12), false)
                    .setContentText(
                            ObbDownloadProgress.formatSize(getResources(), mProgress.getDownloaded()) +
                            " / " + ObbDownloadProgress.formatSize(getResources(), mProgress.getTotal()));
        } else {
            builder.setProgress(0, 0, true);
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getText(R.string.obb_download_message_main),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Every start, ACTION_CHANGE_MESSENGER too, replaces the messenger with the intent's, or with
     * none, and says whether the activity is in the background; with no messenger no activity is
     * left, and the service stays in the foreground. A download starts unless one runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mMessenger = intent.getParcelableExtra(EXTRA_MESSENGER);
        mInBackground = mMessenger == null || intent.getBooleanExtra(EXTRA_IN_BACKGROUND, false);
        if (!mInBackground)
            stopForeground(true);
        if (mDownload == null)
            downloadNextFile();
        else
            updateNotification();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The partial .tmp file stays, and the next start resumes it.
        if (mDownload != null) {
            mDownload.cancel(true);
            mDownload = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
