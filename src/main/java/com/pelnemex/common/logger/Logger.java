/*
 * Forwards messages to android.util.Log at the debug, info, warning and error levels, and the
 * forms without a tag use "App". String.valueOf logs a null message as the text "null".
 */
package com.pelnemex.common.logger;

import android.util.Log;

/**
 * The app's log front: every line goes to logcat under the app's tag or the given one.
 */
public class Logger {
    private static final String TAG = "App";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable t, String msg) {
        // Passing the throwable makes logcat print its stack trace after the message.
        Log.e(TAG, String.valueOf(msg), t);
    }
}
