/*
 * Lazily makes one Handler on the main looper and shares it. The synchronized getter keeps two
 * concurrent first calls from each making one.
 */
package com.pelnemex.common;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    private static Handler mainHandler;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
