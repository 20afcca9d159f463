/*
 * Holds one snapshot of download progress (bytes done, total bytes, speed and seconds left) as a
 * Parcelable, with static helpers that turn sizes, speeds and remaining time into text using
 * string and plurals resources. A speed of -1 marks waiting for a connection and is set together
 * with a time left of zero. writeToParcel and the private Parcel constructor must keep the same
 * field order: two longs, then two ints.
 */
package com.galvotia.swredux;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ObbDownloadProgress implements Parcelable {

    public static final Parcelable.Creator<ObbDownloadProgress> CREATOR =
            new Parcelable.Creator<ObbDownloadProgress>() {

        public ObbDownloadProgress createFromParcel(Parcel source) {
            return new ObbDownloadProgress(source);
        }

        public ObbDownloadProgress[] newArray(int size) {
            return new ObbDownloadProgress[size];
        }
    };

    public static final int SPEED_WAITING_FOR_CONNECTION = -1;

    private long mDownloaded = 0;
    private long mTotal = 0;
    private int mSpeed = 0;
    private int mTimeLeft = 0;

    public ObbDownloadProgress() {
    }

    private ObbDownloadProgress(Parcel source) {
        mDownloaded = source.readLong();
        mTotal = source.readLong();
        mSpeed = source.readInt();
        mTimeLeft = source.readInt();
    }

    public static String formatSize(Resources resources, long size) {
        int resId;
        int bits;
        // Each larger unit takes over above 900 of the smaller unit. For example, 950 KiB (972800
        // bytes) shows as about 0.93 in megabytes rather than as 950 in kilobytes.
        if (size > 943718400L) { // 900 MiB
            resId = R.string.obb_download_size_gigabytes;
            bits = 30;
        } else if (size > 921600) { // 900 KiB
            resId = R.string.obb_download_size_megabytes;
            bits = 20;
        } else {
            resId = R.string.obb_download_size_kilobytes;
            bits = 10;
        }

        // The shift by bits gives the whole units, and the next ten bits give the fraction in
        // steps of 1/1024. For example, 1,572,864 bytes gives 1 whole MiB plus 512/1024, which is
        // 1.5.
        float value = (size >> bits) + ((size >> (bits - 10)) & 0x3FF) * 0.0009765625f;
        return String.format(Locale.US, resources.getString(resId), value);
    }

    public static String formatSpeed(Resources resources, int speed) {
        int resId;
        int bits;
        if (speed > 921600) { // 900 KiB
            resId = R.string.obb_download_speed_megabytes_per_second;
            bits = 20;
        } else {
            resId = R.string.obb_download_speed_kilobytes_per_second;
            bits = 10;
        }

        // The speed is in bytes per second and uses the same fixed-point split as formatSize, but
        // there is no gigabyte step.
        float value = (speed >> bits) + ((speed >> (bits - 10)) & 0x3FF) * 0.0009765625f;
        return String.format(Locale.US, resources.getString(resId), value);
    }

    public static String formatTimeLeft(Resources resources, int timeLeft) {
        int resId;
        // Integer division truncates, so 5400 seconds reports 1 hour and 90 seconds reports 1
        // minute.
        if (timeLeft >= 3600) {
            resId = R.plurals.obb_download_left_hours;
            timeLeft /= 3600;
        } else if (timeLeft >= 60) {
            resId = R.plurals.obb_download_left_minutes;
            timeLeft /= 60;
        } else {
            resId = R.plurals.obb_download_left_seconds;
        }

        // The truncated count both picks the plural form and fills the format argument.
        return String.format(Locale.US, resources.getQuantityString(resId, timeLeft), timeLeft);
    }

    public int describeContents() {
        return 0;
    }

    public long getDownloaded() {
        return mDownloaded;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public int getTimeLeft() {
        return mTimeLeft;
    }

    public long getTotal() {
        return mTotal;
    }

    public boolean isWaitingForConnection() {
        return mSpeed == SPEED_WAITING_FOR_CONNECTION;
    }

    public void setDownloaded(long value) {
        mDownloaded = value;
    }

    public void setSpeedEstimates(int speed, int timeLeft) {
        mSpeed = speed;
        mTimeLeft = timeLeft;
    }

    public void setTotal(long value) {
        mTotal = value;
    }

    /**
     * The time left is reset to zero so that no earlier estimate stays paired with the waiting
     * state.
     */
    public void setWaitingForConnection() {
        mSpeed = SPEED_WAITING_FOR_CONNECTION;
        mTimeLeft = 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDownloaded);
        dest.writeLong(mTotal);
        dest.writeInt(mSpeed);
        dest.writeInt(mTimeLeft);
    }
}
