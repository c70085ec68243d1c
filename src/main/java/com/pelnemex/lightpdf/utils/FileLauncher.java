/*
 * Opens or shares local files through Android intents. getMimeType maps a file's lower-cased
 * suffix to a type from the fixed table. openFile uses that type for a view intent, or hands
 * package archives to the common install helper, and openFileAtPath checks a path before
 * delegating to openFile. shareFiles builds one URI per path and sends them through a system
 * chooser. Every activity start adds the new-task flag, which lets a non-activity context such as
 * the application start activities.
 */
package com.pelnemex.lightpdf.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pelnemex.common.GooglePlayUtil;
import com.pelnemex.common.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * disc:打开文件的工具类
 */
public class FileLauncher {

    /**
     * Pairs of suffix (leading dot, lower case) and MIME type; getMimeType compares against column
     * 0 and returns column 1. Newer office formats share the older type, so ".docx" maps to the
     * same type as ".doc".
     */
    private final static String[][] MIME_TYPES = {
            {".3gp", "video/*"},
            {".apk", "application/vnd.android.package-archive"},
            {".asf", "video/*"},
            {".avi", "video/*"},
            {".bin", "application/*"},
            {".bmp", "image/*"},
            {".c", "text/*"},
            {".class", "application/*"},
            {".conf", "text/*"},
            {".cpp", "text/*"},
            {".pdf", "application/pdf"},
            {".pps", "application/vnd.ms-powerpoint"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.ms-powerpoint"},
            {".doc", "application/msword"},
            {".docx", "application/msword"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.ms-excel"},
            {".gif", "image/*"},
            {".gtar", "application/*"},
            {".gz", "application/*"},
            {".h", "text/*"},
            {".htm", "text/*"},
            {".html", "text/*"},
            {".jar", "application/*"},
            {".java", "text/*"},
            {".jpeg", "image/*"},
            {".jpg", "image/*"},
            {".js", "application/*"},
            {".log", "text/*"},
            {".m3u", "audio/*"},
            {".m4a", "audio/*"},
            {".m4b", "audio/*"},
            {".m4p", "audio/*"},
            {".m4u", "video/*"},
            {".m4v", "video/*"},
            {".mov", "video/*"},
            {".mp2", "audio/*"},
            {".mp3", "audio/*"},
            {".mp4", "video/*"},
            {".mpc", "application/*"},
            {".mpe", "video/*"},
            {".mpeg", "video/*"},
            {".mpg", "video/*"},
            {".mpg4", "video/*"},
            {".mpga", "audio/*"},
            {".msg", "application/*"},
            {".ogg", "audio/*"},
            {".png", "image/*"},
            {".prop", "text/*"},
            {".rc", "text/*"},
            {".rmvb", "audio/*"},
            {".rtf", "application/*"},
            {".sh", "text/*"},
            {".tar", "application/*"},
            {".tgz", "application/*"},
            {".txt", "text/*"},
            {".wav", "audio/*"},
            {".wma", "audio/*"},
            {".wmv", "audio/*"},
            {".wps", "application/*"},
            {".xml", "text/*"},
            {".z", "application/*"},
            {".zip", "application/*"},
            {"", "*/*"}
    };

    /**
     * get mime type
     */
    public static String getMimeType(File f) {
        // Returned for names without a dot or with an unlisted suffix, e.g. "README" or
        // "notes.md".
        String type = "*/*";
        String fName = f.getName();
        // 获取后缀名前的分隔符"."在fName中的位置。
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        /* 获取文件的后缀名 */
        String extension = fName.substring(dotIndex, fName.length()).toLowerCase();
        // The suffix keeps its dot, is lower-cased and starts at the last dot, so "Report.PDF"
        // gives ".pdf" and "application/pdf", while "a.tar.gz" gives ".gz".
        if (TextUtils.isEmpty(extension)) {
            return type;
        }
        // Linear scan with no break; no suffix appears twice in the table, so at most one entry
        // matches.
        for (int i = 0; i < MIME_TYPES.length; i++) {                        //查找MIME类型
            if (extension.equals(MIME_TYPES[i][0])) {
                type = MIME_TYPES[i][1];
            }
        }
        return type;
    }

    /**
     * open file
     */
    public static void openFile(Context context, File file) {
        if (file == null) {
            return;
        }

        try {
            // Only names ending in lower-case ".apk" go to the install helper; "X.APK" falls
            // through and gets a view intent with the archive type from getMimeType.
            if (file.getName().endsWith(".apk")) {
                GooglePlayUtil.installApk(context, file);
                return;
            }
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            String type = getMimeType(file);
            Log.e("Media)type", type);

            Uri uri;
            // From Android M onward a content URI from the FileProvider registered under the
            // package name plus ".fileProvider" is used, with read access granted to the receiving
            // app; older versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//FLAG_GRANT_READ_URI_PERMISSION 开启读权限
            }else {
                uri = Uri.fromFile(file);
            }

            intent.setDataAndType(uri, type);
            context.startActivity(intent);

        } catch (Exception e) {
            // Any failure, such as no installed app handling the type or a file outside the
            // provider's paths, is only logged, so the caller gets no signal.
            e.printStackTrace();
            Log.e("LaunchUtil", "openFile->startActivity ex: " + e.getMessage());
        }
    }

    /**
     * Open file at Path
     */
    public static void openFileAtPath(Context context, String strPath) {
        // Returns silently for an empty path or a missing file, so openFile only receives existing
        // files.
        if (TextUtils.isEmpty(strPath)) {
            return;
        } else {
            File file = new File(strPath);
            if (!file.exists()) {
                return;
            }
        }

        openFile(context, new File(strPath));

        return;
    }

    /**
     * Returns false only for a null or empty list, otherwise true even when starting the chooser
     * fails, since that exception is logged. An exception while building a URI in the loop is not
     * caught and reaches the caller.
     */
    public static boolean shareFiles(Context context, List<String> files) {
        if (null == files || files.size() == 0) {
            return false;
        }

        String type = null;
        final ArrayList<Uri> sendUrisList = new ArrayList<>();
        for (String s : files) {
            final File f = new File(s);
            // Overwritten for every path, so it ends as the last file's type; it is only applied
            // in the single-file case.
            type = getMimeType(f);
            // From Android N onward URIs come from the FileProvider authority given by the common
            // getAuthority helper; earlier versions use plain file URIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendUrisList.add(FileProvider.getUriForFile(context, GooglePlayUtil.getAuthority(context), f));
            } else {
                sendUrisList.add(Uri.fromFile(f));
            }

        }

        // Two or more URIs use ACTION_SEND_MULTIPLE with a list extra and a wildcard type; a
        // single URI uses ACTION_SEND with that file's type.
        final boolean multiple = sendUrisList.size() > 1;
        final Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Read and write grants travel with the intent so the chosen app can open the content
            // URIs.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (multiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUrisList);

        } else {
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, sendUrisList.get(0));

        }

        try {
            Intent chooserIntent = Intent.createChooser(intent, "Share");
            // setFlags replaces the chooser's flags with only the new-task flag, which a
            // non-activity context needs for startActivity.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            Logger.e(e,"LaunchUtil shareAll->startActivity ex: ");
        }

        return true;
    }

}
