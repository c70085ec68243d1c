/*
 * Wraps ContextCompat.checkSelfPermission as a negative test, so callers can ask directly which
 * permissions still need requesting.
 */
package com.pelnemex.common;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsChecker {

    /** True when the permission is not granted. */
    public static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }
}
