/*
 * Static wrappers that forward error, warning and wtf messages, with an optional throwable, to
 * android.util.Log under the caller's tag.
 */
package app.flutter.injection;

import android.util.Log;

import androidx.annotation.NonNull;

public class LogUtil {

    public static void verbose(@NonNull String tag, @NonNull String message) {
    }

    /**
     * Goes straight to Log.e, so the message appears at error priority under the given tag.
     */
    public static void error(@NonNull String tag, @NonNull String message) {
        Log.e(tag,message);
    }

    public static void errorWithThrowable(@NonNull String tag, @NonNull String message, @NonNull Throwable th) {
        Log.e(tag,message,th);
    }

    public static void debug(@NonNull String tag, @NonNull String message) {
    }

    public static void info(@NonNull String tag, @NonNull String message) {
    }

    public static void warn(@NonNull String tag, @NonNull String message) {
        Log.w(tag,message);
    }

    /**
     * The throwable goes to Log.w, so its stack trace is logged with the message.
     */
    public static void warnWithThrowable(@NonNull String tag, @NonNull String message, @NonNull Throwable th) {
        Log.w(tag,message,th);
    }

    public static void wtf(@NonNull String tag, @NonNull String message) {
        Log.wtf(tag,message);
    }
}
