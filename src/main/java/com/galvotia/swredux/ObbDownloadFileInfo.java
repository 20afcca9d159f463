/*
 * Reads the OBB expansion file settings for the running package once, in the constructor, and
 * exposes them through plain getters. The directory is the external storage root plus
 * /Android/obb/ and the package name. Versions, sizes and the URL come from manifest meta-data,
 * and the file names are built from the versions. Any value that cannot be found stays null or
 * zero, so callers must check before using it.
 */
package com.galvotia.swredux;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class ObbDownloadFileInfo {

    private String mDirectory;
    private String mFileNameMain;
    private String mFileNamePatch;
    private int mVersionMain;
    private int mVersionPatch;
    private String mUrl;
    private long mSizeMain;
    private long mSizePatch;

    public ObbDownloadFileInfo(Context context) {
        String packageName = context.getPackageName();

        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // When the external storage root is null, the directory stays null and getDirectory
        // returns null.
        if (externalStorageDirectory != null) {
            mDirectory = externalStorageDirectory.toString() + "/Android/obb/" + packageName;
        }

        try {
            // Obtain the main and patch OBB file versions from the application manifest.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                mVersionMain = bundle.getInt(
                        "com.galvotia.swredux.ObbDownload.versionMain");
                mVersionPatch = bundle.getInt(
                        "com.galvotia.swredux.ObbDownload.versionPatch");

                // The download server's base URL and each file's size in bytes.
                mUrl = bundle.getString("com.galvotia.swredux.ObbDownload.url");
                // getInt returns 0 for a missing key, and the sizes are read as int, so they
                // cannot go beyond the int range even though they are stored as long.
                mSizeMain = bundle.getInt("com.galvotia.swredux.ObbDownload.sizeMain");
                mSizePatch = bundle.getInt("com.galvotia.swredux.ObbDownload.sizePatch");

                // A file name is set only for a positive version; a missing key gives 0 and leaves
                // the name null. For example, version 3 yields main.3. followed by the package
                // name and .obb, and Locale.US keeps the digits ASCII.
                if (mVersionMain > 0) {
                    mFileNameMain = String.format(
                            Locale.US, "main.%d.%s.obb", mVersionMain, packageName);
                }

                if (mVersionPatch > 0) {
                    mFileNamePatch = String.format(
                            Locale.US, "patch.%d.%s.obb", mVersionPatch, packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Leave the versions and file names unset.
        }
    }

    public String getDirectory() {
        return mDirectory;
    }

    public String getMainFileName() {
        return mFileNameMain;
    }

    public int getMainVersion() {
        return mVersionMain;
    }

    public String getPatchFileName() {
        return mFileNamePatch;
    }

    public int getPatchVersion() {
        return mVersionPatch;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getMainSize() {
        return mSizeMain;
    }

    public long getPatchSize() {
        return mSizePatch;
    }
}
