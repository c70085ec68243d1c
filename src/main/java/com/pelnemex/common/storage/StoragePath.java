package com.pelnemex.common.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where the app may keep files. */
public class StoragePath {

    /** The primary shared storage's root, or "" when it is not mounted. */
    public static String getExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "";
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /** Roots of the other mounted volumes (none are known on this platform level). */
    public static List<String> getSecondaryStorageDirectory() {
        return new ArrayList<>();
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    /** The external cache folder when there is one, else the internal one. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** A named folder among the app's own files (external when there is one), made if missing. */
    public static File getIndividualFilesDirectory(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
