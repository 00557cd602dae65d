/*
 * Reports whether the device declares the NFC system feature; that says nothing about whether NFC
 * is currently switched on.
 */
package com.dorrevik.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class NfcUtils {

    public static boolean isNfcSupported(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);

    }

}
