/*
 * Returns a device identifier and caches it in a static field after the first non-empty result. It
 * first tries TelephonyManager.getDeviceId and then getSubscriberId; each is guarded, so an
 * exception only moves on to the next source. Next it reads the first line of key.dorrevik in
 * /dorrevik/SDK3.1/ under StorageUtil's storage directory. As a last step it generates a random
 * UUID and writes it to that file, so later processes read the same value back.
 */
package com.dorrevik.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorrevik.android.base.util.StorageUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * 此工具方法用于获取设备的唯一ID
 * 由于Android版本及硬件的差异，应该采取多种方式获取
 * 获取的方式为:
 * 1．优先使用IMEI号，因为IMEI号的稳定性很强;
 * 2．如果获取不到IMEI，就使用sim卡串号（IMSI）;
 * 3．如果仍然没有获取到，使用库所在的SD卡根目录的文件（如key.dorrevik）;
 * 4．如果SD卡中都没有，则自动生成key 并将key存储到SD卡上
 */
public final class DeviceIdHelper {
    public static final String SDK_DIR_PATH = "/dorrevik/SDK3.1/";
    public static final String KEY_FILE_NAME = "key.dorrevik";
    /**
     * Process-wide cache. Null or empty means no identifier has been resolved yet.
     */
    private static String deviceId;

    public static String getDeviceId(final Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The result is stored in the cache even when empty. Each later step checks it again
            // and overwrites it as needed.
            deviceId = tm.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getSubscriberId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The folder is created up front so that the key file can be written at the end.
        File sdkPath = new File(StorageUtil.getStorageDir().getAbsolutePath() + SDK_DIR_PATH);
        if (!sdkPath.exists()) {
            sdkPath.mkdirs();
        }
        File keyFile = new File(sdkPath, KEY_FILE_NAME);
        if (keyFile.exists()) {
            BufferedReader br = null;
            FileReader fr = null;
            try {
                fr = new FileReader(keyFile);
                br = new BufferedReader(fr);
                // Only the first line is read. An empty file leaves null here, and the method
                // falls through to generating a UUID.
                deviceId = br.readLine();
            } catch (Exception e) {
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = UUID.randomUUID().toString();
        // An existing key file that yielded no identifier is removed and created again before
        // writing.
        if (keyFile.exists()) {
            keyFile.delete();
        }
        // Write failures are swallowed. The UUID is still cached and returned for this process,
        // but a later process will generate a different one.
        try {
            keyFile.createNewFile();
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(keyFile));
                writer.write(deviceId);
            } catch (Exception e) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
        }
        return deviceId;
    }
}
