/*
 * Downloads an OBB file over HTTP into a ".tmp" file beside the target path, resumes from that
 * file's current length with a Range request, and renames it into place when complete. run()
 * drives the whole transfer, and openURLConnection keeps retrying the connection until it succeeds
 * or the thread is interrupted. Progress and a final integer result code are posted to the
 * supplied Handler. A wake lock and a Wi-Fi lock are held for the whole run and released in
 * finally. Thread interruption ends the download without posting any result.
 */
package com.galvotia.swredux;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ObbDownloadRunnable implements Runnable {
    /**
     * Message "what" values: progress messages carry an ObbDownloadProgress in their data Bundle
     * under the key below, and result messages carry the result code in arg1.
     */
    public static final int MESSAGE_DOWNLOAD_PROGRESS = 1;
    public static final String MESSAGE_DATA_DOWNLOAD_PROGRESS_KEY = "progress";
    public static final int MESSAGE_DOWNLOAD_RESULT = 2;

    private static final String OBB_CONTENT_TYPE = "application/vnd.android.obb";
    /**
     * In milliseconds, used both as the connect and read timeout and as the minimum spacing
     * between connection attempts.
     */
    private static final int RETRY_TIMEOUT = 5000;

    private final Context mContext;
    /**
     * Expected full file size in bytes, which the server-reported length must add up to.
     */
    private final long mSize;
    /**
     * Final file location; the partial download lives at this path plus ".tmp".
     */
    private final String mPath;
    private final Handler mHandler;
    private final URL mURL;

    public ObbDownloadRunnable(Context context, URL url, long size, String path, Handler handler) {
        mContext = context;
        mURL = url;
        mSize = size;
        mPath = path;
        mHandler = handler;
    }
    /**
     * Returns -1 when the header is absent or not a valid long, and callers treat any mismatch or
     * negative value as a failure.
     */
    private long getContentLength(HttpURLConnection connection) {
        String contentLengthStr = connection.getHeaderField("Content-Length");
        long contentLength = -1;
        if (contentLengthStr != null) {
            try {
                contentLength = Long.parseLong(contentLengthStr);
            } catch (NumberFormatException e) { /* ignored */ }
        }
        return contentLength;
    }

    /**
     * Loops until a connection is made, so it returns only a connected connection or throws
     * InterruptedException.
     */
    private HttpURLConnection openURLConnection(long continueFrom, @Nullable ObbDownloadProgress progress)
            throws InterruptedException {
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            long time = SystemClock.uptimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(RETRY_TIMEOUT);
                connection.setReadTimeout(RETRY_TIMEOUT);
                // Identity encoding keeps Content-Length equal to the raw byte count that the size
                // checks compare against.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // A zero offset sends no Range header, so the server is expected to answer 200
                // rather than 206.
                if (continueFrom > 0) {
                    connection.setRequestProperty(
                            "Range", String.format(Locale.US, "bytes=%d-", continueFrom));
                }
                connection.connect();
                return connection;
            } catch (InterruptedIOException e) {
                throw new InterruptedException();
            } catch (IOException e) {
                // If we haven't yet sent a "waiting for connection" message to the UI we should
                if (progress != null && !progress.isWaitingForConnection()) {
                    progress.setWaitingForConnection();
                    sendProgressMessage(progress);
                }
                // Sleeps only the rest of the interval measured from the attempt's start. A
                // failure after 1200 ms sleeps 3800 ms, and one after 6000 ms sleeps 0.
                time += RETRY_TIMEOUT - SystemClock.uptimeMillis();
                Thread.sleep(Math.max(time, 0));
            }
        }
    }

    /**
     * Falls back to deleting the target and renaming again; it returns false if that delete or the
     * second rename fails.
     */
    private boolean renameTempFile() {
        File obbFilePath = new File(mPath);
        File tempFilePath = new File(mPath + ".tmp");

        if (tempFilePath.renameTo(obbFilePath))
            return true;
        if (!obbFilePath.delete())
            return false;
        if (tempFilePath.renameTo(obbFilePath))
            return true;

        return false;
    }

    private void sendProgressMessage(ObbDownloadProgress progress) {
        Message m = mHandler.obtainMessage(MESSAGE_DOWNLOAD_PROGRESS);
        Bundle data = new Bundle(1);
        data.putParcelable(MESSAGE_DATA_DOWNLOAD_PROGRESS_KEY, progress);
        m.setData(data);
        mHandler.sendMessage(m);
    }

    /**
     * The code goes in arg1, and arg2 is always 0.
     */
    private void sendResultMessage(int result) {
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_RESULT, result, 0));
    }

    public void run() {
        // An existing final file is reported with code 2, the same code as a completed download,
        // without touching the network.
        if (new File(mPath).exists()) {
            sendResultMessage(2);
            return;
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        PowerManager.WakeLock wakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBB download");
        wakeLock.acquire();

        WifiManager.WifiLock wifiLock = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "OBB download");
        wifiLock.acquire();

        InputStream inputStream = null;
        BufferedOutputStream out = null;

        try {
            ObbDownloadProgress progress = new ObbDownloadProgress();
            File tempFilePath = new File(mPath + ".tmp");
            // File.length() gives 0 for a missing file, so a fresh download starts at offset 0.
            long continueFrom = tempFilePath.length();

            HttpURLConnection connection = openURLConnection(continueFrom, progress);

            int status = connection.getResponseCode();
            // Requested range not satisfiable: ask for the whole file again
            if (status == 416) {
                connection = openURLConnection(0, progress);
                status = connection.getResponseCode();
            }

            // Only 200 and 206 go on; 404 reports 6 and every other status reports 5.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    sendResultMessage(6);
                } else {
                    sendResultMessage(5);
                }

                return;
            }

            // An exact string match, so a Content-Type carrying extra parameters is rejected as
            // code 7.
            if (!OBB_CONTENT_TYPE.equals(connection.getContentType())) {
                sendResultMessage(7);
                return;
            }

            long totalSize = getContentLength(connection);
            if (totalSize < 0) {
                sendResultMessage(5);
                return;
            }

            // With 206 the header length is only the remainder. For example, mSize 1000 with 400
            // bytes on disk needs a length of 600, while a 200 response needs 1000.
            if (((status == HttpURLConnection.HTTP_PARTIAL) ? continueFrom : 0) + totalSize != mSize) {
                sendResultMessage(7);
                return;
            }

            // A 200 response here means the server sent the whole file. If the temp file already
            // holds that many bytes, as after a 416 retry, it is renamed straight away; otherwise
            // the download restarts from 0.
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                if (continueFrom == totalSize) {
                    if (!renameTempFile()) {
                        sendResultMessage(10);
                    } else {
                        sendResultMessage(2);
                    }
                    return;
                }

                continueFrom = 0;
            }

            File outPath = tempFilePath.getParentFile();
            if (outPath != null) {
                outPath.mkdirs();
            }

            try {
                // Append only when resuming; a restart from 0 truncates any old partial data.
                out = new BufferedOutputStream(new FileOutputStream(tempFilePath, continueFrom != 0));
            } catch (FileNotFoundException e) {
                sendResultMessage(9);
                return;
            }

            inputStream = connection.getInputStream();

            progress.setSpeedEstimates(0, 0);
            // Whole-file size in both cases, because continueFrom is 0 after a 200 response.
            long total = totalSize + continueFrom;
            progress.setTotal(total);
            sendProgressMessage(progress);

            byte data[] = new byte[4096];
            long bytesSinceSample = 0;
            long lastUpdateTime = -1;
            double downloadBytesPerSecond = -1.0;
            double totalEstimateSeconds = 0;

            // continueFrom now tracks how many bytes the temp file holds, and this loop advances
            // it one read at a time.
            while (continueFrom < total) {
                if (Thread.interrupted()) {
                    return;
                }

                try {
                    // The read size is capped at the remaining byte count so nothing past total is
                    // written.
                    int len = inputStream.read(data, 0, (int) Math.min(total - continueFrom, data.length));

                    // A stream that ends early is resumed like a failed read.
                    if (len < 0) {
                        throw new EOFException();
                    }

                    if (len != 0) {
                        bytesSinceSample += len;

                        try {
                            out.write(data, 0, len);
                        } catch (InterruptedIOException e) {
                            return;
                        } catch (IOException e) {
                            sendResultMessage(9);
                            return;
                        }

                        long currentUpdateTime = SystemClock.uptimeMillis();

                        // Progress is reported on the first non-empty read and then at most once
                        // per second.
                        if (bytesSinceSample > 0 && (lastUpdateTime < 0 || lastUpdateTime + 1000 <= currentUpdateTime)) {
                            // Computed here because continueFrom is only advanced after this
                            // block.
                            long newHeadPosition = continueFrom + len;
                            progress.setDownloaded(newHeadPosition);

                            if (lastUpdateTime >= 0) {
                                // Bytes over elapsed seconds: 500000 bytes in 2000 ms gives 250000
                                // B/s, and 5000000 remaining bytes then give a 20 s estimate.
                                downloadBytesPerSecond = bytesSinceSample
                                        / ((currentUpdateTime - lastUpdateTime) * 0.001);
                                double estimateSeconds =
                                              (total - newHeadPosition) / downloadBytesPerSecond;

                                // Smooth forecast using stored historical data
                                if (totalEstimateSeconds > 0 && estimateSeconds > 0.5 * totalEstimateSeconds) {
                                    double diff = estimateSeconds - totalEstimateSeconds;
                                    estimateSeconds = totalEstimateSeconds + diff * ((diff < 0) ? 0.3 : 0.1);
                                    double delta = estimateSeconds - totalEstimateSeconds;
                                    // Small changes just tick the previous estimate down
                                    if (Math.abs(delta) < 5.0 || Math.abs(delta / totalEstimateSeconds) < 0.05) {
                                        // With a previous 100 s and a new 110 s, the damped value
                                        // is 101 s. That change is under 5 s, so the estimate
                                        // becomes 99.8 s.
                                        estimateSeconds = totalEstimateSeconds - (delta < 0 ? 0.4 : 0.2);
                                    }
                                }
                                // A floor of 1 s keeps the stored estimate positive, so smoothing
                                // applies at the next sample.
                                totalEstimateSeconds = Math.max(estimateSeconds, 1.0);
                            }

                            // Before a rate is known, the -1 speed is clamped to 0 and the
                            // estimate is sent as 0.
                            progress.setSpeedEstimates(
                                    Math.max((int) downloadBytesPerSecond, 0),
                                    (int) totalEstimateSeconds);

                            sendProgressMessage(progress);
                            lastUpdateTime = currentUpdateTime;
                            bytesSinceSample = 0;
                        }
                    }

                    continueFrom += len;
                } catch (InterruptedIOException e) {
                    return;
                } catch (IOException e) {
                    // Read failed: reset the rate estimates and resume from the current position
                    downloadBytesPerSecond = -1.0;
                    totalEstimateSeconds = 0.0;
                    lastUpdateTime = -1;
                    if (!progress.isWaitingForConnection()) {
                        progress.setWaitingForConnection();
                        sendProgressMessage(progress);
                    }
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }

                    // A null progress stops the waiting notice from being sent twice, since it was
                    // already sent above. This reconnect does not handle a 416 response.
                    HttpURLConnection retryConnection = openURLConnection(continueFrom, null);
                    status = retryConnection.getResponseCode();

                    if ((status == HttpURLConnection.HTTP_PARTIAL || status == HttpURLConnection.HTTP_OK)
                            && !OBB_CONTENT_TYPE.equals(retryConnection.getContentType())) {
                        sendResultMessage(7);
                        return;
                    }
                    // A resumed request must get 206, and a request from offset 0 must get 200;
                    // anything else ends with code 8.
                    if ((continueFrom > 0 && status != HttpURLConnection.HTTP_PARTIAL)
                            || (continueFrom == 0 && status != HttpURLConnection.HTTP_OK)) {
                        sendResultMessage(8);
                        return;
                    }

                    long retryLength = getContentLength(retryConnection);

                    // The remaining length must match exactly, or the server's file is treated as
                    // different (code 7).
                    if (retryLength != total - continueFrom) {
                        sendResultMessage(7);
                        return;
                    }

                    inputStream = retryConnection.getInputStream();
                }
            }

            // The buffered tail goes to disk before the file is put in place and reported finished.
            out.flush();
            if (!renameTempFile()) {
                sendResultMessage(10);
            } else {
                sendResultMessage(2);
            }

        } catch (InterruptedException | InterruptedIOException e) {
            // Ignore
        } catch (IOException e) {
            // Covers I/O failures outside the read loop, such as getResponseCode, getInputStream
            // or the final flush.
            sendResultMessage(3);
        } finally {
            // Runs on every exit, including early returns. The temp file is left on disk so a
            // later run can resume from it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            wifiLock.release();
            wakeLock.release();
        }
    }
}
