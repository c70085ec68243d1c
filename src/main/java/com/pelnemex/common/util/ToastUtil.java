package com.pelnemex.common.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.pelnemex.common.HandlerUtil;

public class ToastUtil {

    /** Shows the text now; the caller must be on the main thread. */
    public static void show(Context context, CharSequence text) {
        if (context == null || text == null || text.length() == 0) return;
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        if (context == null) return;
        show(context, context.getString(resId));
    }

    /** Like show, from any thread: off the main thread the toast is posted to it. */
    public static void showSafe(Context context, CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(context, text);
        } else {
            HandlerUtil.getMainHandler().post(() -> show(context, text));
        }
    }

    public static void showSafe(Context context, int resId) {
        if (context == null) return;
        showSafe(context, context.getString(resId));
    }
}
