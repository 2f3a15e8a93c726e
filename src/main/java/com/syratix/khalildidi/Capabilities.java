/*
 * Checks the external storage state; isSupported and isDownloadSupported both come down to the
 * same mounted-for-writing test.
 */
package com.syratix.khalildidi;

import android.os.Environment;

/**
 * What the device allows the audio cache to do. Downloads go to external storage, so they need it
 * mounted for writing.
 */
public final class Capabilities {

    private Capabilities() {
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the cache can download and delete files. */
    public static boolean isSupported() {
        return isExternalStorageAvailable();
    }

    public static boolean isDownloadSupported() {
        return isSupported();
    }
}
