/*
 * Reads and writes the private "common_sp" preferences file through the application context, so
 * any Context may be passed in without an Activity being held.
 */
package com.pelnemex.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own preferences file; each write is on disk when it returns. */
public class SpUtils {
    private static final String NAME = "common_sp";

    private static SharedPreferences sp(Context context) {
        // Android caches SharedPreferences per name, so looking the file up on every access does
        // not reread it.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // A missing key gives "" rather than null, so callers test with isEmpty.
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }
}
