/*
 * Opens, installs or shares local files through Android intents, and guesses the foreground app by
 * reading /proc. openFile(path) checks the path and passes the File to openFile(file). That
 * overload hands .apk files to GooglePlayUtil.installApk and views the rest with a MIME type from
 * getMimeType; shareAll uses the same lookup and URI building for one or several files.
 * getTopPackageName walks the numeric /proc entries and filters processes by cgroup, uid and OOM
 * values. It returns the command line of the survivor with the lowest oom_score, or null, and all
 * its /proc reads go through read.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LaunchUtil {

    private final static String TAG = "LaunchUtil";
    /**
     * getTopPackageName subtracts this first app uid, so uid 10057 becomes 57.
     */
    public static final int AID_APP = 10000;
    /**
     * getTopPackageName keeps subtracting this per-user range while the uid is above it, so the
     * same app under different users reduces to the same small number.
     */
    public static final int AID_USER = 100000;
    /**
     * getMimeType compares keys exactly after lowercasing, so each key must be lowercase and start
     * with a dot.
     */
    private final static String[][] MIME_MAP_TABLE = {
            //{后缀名，MIME类型}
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
     * Null, empty or missing paths return with no feedback; opening and its failures are left to
     * the File overload.
     */
    public static void openFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        openFile(context, file);
    }

    /**
     * Only this .apk test is case-sensitive: "App.APK" skips the installer and is viewed with the
     * type getMimeType returns for the lowercased ".apk".
     */
    public static void openFile(Context context, File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.getName().endsWith(".apk")) {
                GooglePlayUtil.installApk(context, file);
                return;
            }

            Intent intent = new Intent();
            // NEW_TASK is required to start an activity from a non-activity context such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 设置intent的Action属性
            intent.setAction(Intent.ACTION_VIEW);
            // 获取文件file的MIME类型
            String type = getMimeType(file);
            Log.e("Media)type", type);
            // 设置intent的data和Type属性
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The authority must match a FileProvider declared for this package; a file
                // outside that provider's paths makes getUriForFile throw
                // IllegalArgumentException, which the catch below logs.
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, type);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
            }
            // 跳转
            context.startActivity(intent);

        } catch (Exception e) {
            // Every failure ends here, including having no app that can view the type: it is
            // logged and the user sees nothing.
            e.printStackTrace();
            Log.e(TAG, "openFile->startActivity ex: " + e.getMessage());
        }
    }

    /**
     * Missing files are ignored. Opening is left to openFile, which looks the type up again,
     * and failures are only logged.
     */
    public static void filterOpenFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            // 获取文件file的MIME类型
            String type = getMimeType(file);
            Log.e("Media type", type);
            openFile(context, file);

        } catch (Exception e) {
            Log.e(TAG, "openFile->startActivity ex: " + e.getMessage());
        }
    }

    // 根据文件后缀名获得对应的MIME类型
    public static String getMimeType(File file) {
        String type = "*/*";
        String fName = file.getName();
        // 获取后缀名前的分隔符"."在fName中的位置
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        // 获取文件后缀名
        String extension = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (TextUtils.isEmpty(extension)) {
            return type;
        }
        // 在MIME和文件类型的匹配表中找到对应的MIME
        for (int i = 0; i < MIME_MAP_TABLE.length; i++) {
            if (extension.equals(MIME_MAP_TABLE[i][0])) {
                type = MIME_MAP_TABLE[i][1];
            }
        }
        return type;
    }

    /**
     * A null or empty list does nothing. URIs are built before the try, so a path FileProvider
     * cannot serve throws to the caller instead of being logged.
     */
    public static void shareAll(Context context, List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        // Ends up holding the last file's type, which is used only when exactly one file is
        // shared.
        String type = null;
        for (String item : list) {
            File file = new File(item);
            type = getMimeType(file);
            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file) : Uri.fromFile(file);
            uriList.add(uri);
        }

        boolean isMultiple = uriList.size() > 1;
        Intent intent = new Intent((isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 分享的内部类型都不相同，统一用*/*
        if (isMultiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            intent.setType(type);
            // A single file goes as one EXTRA_STREAM Uri with its own type, e.g. "a.pdf" is shared
            // as "application/pdf".
            intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }
        try {
            Intent chooserIntent = Intent.createChooser(intent, "Share");
            // The chooser is the intent actually started, so it needs NEW_TASK as well.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "shareAll->startActivity ex: " + e.getMessage());
        }
    }

    public static String getTopPackageName() {
        File[] files = new File("/proc").listFiles();
        Logger.d(TAG, "files size:" + files.length);

        String topPackageName = null;
        int topPackageOomAdj = Integer.MAX_VALUE;
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            int pid;
            try {
                // Only numeric names are process ids; entries such as "self" fail parsing and are
                // skipped.
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            Logger.d(TAG, "pid:" + pid);

            try {
                String cgroup = read(String.format("/proc/%d/cgroup", pid));
                Logger.d(TAG, "cgroup:" + cgroup);
                String[] lines = cgroup.split("\n");

                String cpuSubsystem, cpuacctSubsystem;
                if (lines.length == 2) {//有的手机里cgroup包含2行或者3行，我们取cpu和cpuacct两行
                    cpuSubsystem = lines[0];
                    cpuacctSubsystem = lines[1];
                } else if (lines.length == 3) {
                    cpuSubsystem = lines[0];
                    cpuacctSubsystem = lines[2];
                } else {
                    // With any other line count, both lines are found by content, later matches
                    // replace earlier ones, and a process lacking either is skipped.
                    cpuSubsystem = null;
                    cpuacctSubsystem = null;
                    for (String line : lines) {
                        if (line.contains("cpuacct:")) {
                            cpuacctSubsystem = line;
                        } else if (line.contains("cpu:")) {
                            cpuSubsystem = line;
                        }
                    }
                    if (cpuacctSubsystem == null || cpuSubsystem == null) {
                        continue;
                    }
                }

                // E.g. a path ending "/uid_10057/pid_1234" passes only for pid 1234.
                if (!cpuacctSubsystem.endsWith(Integer.toString(pid))) {
                    continue;
                }//不是我们要找的进程，过滤掉

                if (cpuSubsystem.endsWith("bg_non_interactive")) {//后台程序，过滤掉
                    continue;
                }

                String cmdline = read(String.format("/proc/%d/cmdline", pid));
                // The system UI process is never reported, even if it scores lowest.
                if (cmdline.contains("com.android.systemui")) {
                    continue;
                }

                // From "3:cpuacct:/uid_10057/pid_1234": field 2 is "/uid_10057/pid_1234" and its
                // part 1 is "uid_10057", giving 10057. A line of another shape throws a runtime
                // exception, and the catch below skips that process.
                int uid = Integer.parseInt(
                        cpuacctSubsystem.split(":")[2].split("/")[1].replace("uid_", ""));
                if (uid >= 1000 && uid <= 1038) {//system process
                    continue;
                }

                // Worked case: uid 1010057 becomes 1000057 here, then the loop removes 100000 ten
                // times, leaving 57; uid 10057 gives 57 directly.
                uid -= AID_APP;
                while (uid > AID_USER) {
                    uid -= AID_USER;
                }
                // Primary-user uids below AID_APP, such as 2000, go negative here and are skipped.
                if (uid < 0) {
                    continue;
                }

                File oomAdjFile = new File(String.format("/proc/%d/oom_score_adj", pid));
                // When oom_score_adj can be read, any value but 0 skips the process; when it
                // cannot, this filter is passed over.
                if (oomAdjFile.canRead()) {
                    int adj = Integer.parseInt(read(oomAdjFile.getAbsolutePath()));
                    if (adj != 0) {
                        continue;
                    }
                }

                int adj = Integer.parseInt(read(String.format("/proc/%d/oom_score", pid)));
                // A lower oom_score means the kernel is less ready to kill the process; the
                // smallest wins, and ties keep the process found first.
                if (adj < topPackageOomAdj) {
                    topPackageOomAdj = adj;
                    topPackageName = cmdline;
                }
            } catch (IOException | RuntimeException e) {
                // Unreadable /proc files and malformed lines land here and skip only that one
                // process.
                e.printStackTrace();
                Logger.e(e, "LaunchUtilgetTopPackageName error:");
            }
        }
        // Null when no process passes every filter; otherwise the trimmed cmdline text, not a
        // separately resolved package name.
        return topPackageName;
    }

    /**
     * Joins all lines with '\n' and trims the ends, so single-number files such as oom_score can
     * go straight to Integer.parseInt.
     */
    private static String read(String path) throws IOException {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        output.append(reader.readLine());
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            output.append('\n').append(line);
        }
        reader.close();
        return output.toString().trim();
    }
}
