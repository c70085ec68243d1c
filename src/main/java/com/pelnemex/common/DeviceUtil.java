/*
 * Gives a per-install id plus a few app and device facts. getNewDeviceId reads the common
 * preferences first, so only its first call touches the Android id. That call hashes the Android
 * id, or a fresh random UUID when the Android id is empty, and stores the hash for later calls to
 * return. getDeviceSerial hands back the same value.
 */
package com.pelnemex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelnemex.common.safe.MD5;

import java.util.UUID;

public class DeviceUtil {
    private static final String KEY_DEVICE_ID = "key_new_device_id";

    /**
     * A stable id for this install: the MD5 of the Android id, or of a random UUID when there is
     * none. It is kept, so it stays the same across starts.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getNewDeviceId(Context context) {
        String saved = SpUtils.getString(context, KEY_DEVICE_ID);
        // SpUtils.getString returns "" for a missing key, so an empty result means no id has been
        // saved yet.
        if (!TextUtils.isEmpty(saved)) return saved;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The UUID branch makes a new id whenever the saved one is gone, for example after the
        // app's data is cleared.
        String id = MD5.getMD5(TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId);
        SpUtils.putString(context, KEY_DEVICE_ID, id);
        return id;
    }

    public static String getDeviceSerial(Context context) {
        return getNewDeviceId(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers must allow for null when the package lookup fails.
            return null;
        }
    }

    public static boolean isEMUI() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getAppProcessName(Context context) {
        return context.getApplicationInfo().processName;
    }
}
