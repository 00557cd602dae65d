/*
 * Returns the platform's external storage root from Environment as it is, without creating or
 * checking any directory.
 */
package com.dorrevik.android.base.util;

import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its shared files.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * @return the root of the external storage.
     */
    public static File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }
}
