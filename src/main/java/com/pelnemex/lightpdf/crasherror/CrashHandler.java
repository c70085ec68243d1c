/*
 * Installs itself as the default handler for uncaught exceptions and, within a persisted daily
 * limit, appends a JSON crash record to a log file. init must run first, because it supplies the
 * Context used for SharedPreferences and the log path, and keeps the handler that was installed
 * before. On a crash, handleException checks and updates the stored count and time, builds the
 * record through readExMsg and ErrorInfo, and writes it with saveCrashInfo2File. Since
 * handleException returns false on every path, the crash then goes to the kept handler whenever
 * there is one, and this class ends the process only when there is none.
 */
package com.pelnemex.lightpdf.crasherror;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /* 保存系统默认的UncaughtException处理器 */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /* CrashHandler单例 */
    private static CrashHandler INSTANCE = new CrashHandler();
    /**
     * Shared by readExMsg and saveCrashInfo2File, so each record carries the time twice: once as
     * the line prefix and once inside the JSON.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss SSS", Locale.getDefault());

    /* 程序上下文 */
    private Context mContext;
    public static final String TAG = "CrashHandler";
    private String mCrashLogSavePath;

    private final int OneDayMaxPostCount = 5;//一天时间内最大的发送次数
    /**
     * One SharedPreferences file holds both values: KEY_COUNT is an int count of written crashes,
     * and KEY_DATE is a long epoch-millisecond time of the last write.
     */
    private final String SPF_CRASH = "spf_crash";
    private final String KEY_COUNT = "key_count";
    private final String KEY_DATE = "key_date";

    /* 保证只有一个CrashHandler实例 */
    private CrashHandler() {
    }

    /* 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context, String path) {
        // Used only for SharedPreferences. If it is null, each read falls back to 0 and each save
        // fails silently.
        mContext = context;
        mCrashLogSavePath = path;
        /* 获取系统默认的UncaughtException处理器 */
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        /* 设置该CrashHandler为程序的默认处理器 */
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false on every path, so whenever a default handler was kept the
        // crash goes to it, and the else branch runs only when none was installed.
        if (!handleException(ex) && mDefaultHandler != null) {
            /* 如果自定义的没有处理则让系统默认的异常处理器来处理 */
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // Waits five seconds on the crashing thread before ending the process; an
                // interrupt cuts the wait short and is ignored.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }

            /* 退出程序 */
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成. * @param ex *
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        // Rate limit: once the stored count reaches 5, nothing is written until 24 hours
        // (86,400,000 ms) have passed since the stored time, and then the count is reset to 1.
        // Each crash written otherwise adds one to the count, and each stores its time. With
        // nothing stored both values read as 0, so the limit never skips the first crash. Any
        // failure here is swallowed.
        if (ex == null) {
            return false;
        }
        try {
            long lastCrashTime = readLastPostTime();
            int postCount = readPostCount();
            long currentTime = System.currentTimeMillis();
            Log.e(TAG, "postCount: " + postCount + ", lastCrashTime: " + lastCrashTime);
            // Example: a stored count of 5 with the last write 10 hours ago gives 36,000,000 ms,
            // which is under 86,400,000, so the crash is skipped. At 25 hours the difference is
            // 90,000,000 ms, so the count resets to 1 and the crash is written.
            if (postCount >= OneDayMaxPostCount) {
                if (currentTime - lastCrashTime < 24 * 60 * 60 * 1000) {
                    return false;
                } else {
                    //一天过了，可以发送了
                    savePostCount(1);
                }
            } else {
                savePostCount(postCount + 1);
            }
            // Count and time are committed before the record is built, so a failure in readExMsg
            // or in the write still uses up one of the day's slots.
            saveLastPostTime(currentTime);
            String errorMsg = readExMsg(ex);
            //保存在本地
            saveCrashInfo2File(errorMsg, mCrashLogSavePath, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否联网
     *
     * @return
     */
    public static boolean isConnectNet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /*
     * @param context
     * @return true表示wifi连接了，否则false
     */

    public static boolean isWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo == null) {
            return false;
        } else {
            return wifiInfo.isConnected();
        }
    }

    private String readExMsg(Throwable ex) {
        String errorInfo = "";
        /* 收集异常堆栈和设备信息 */
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace already writes the Caused by chain; the loop then appends each cause's
        // own trace again, so cause frames appear more than once in the record.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String sdk = Build.VERSION.RELEASE;

        errorInfo = writer.toString();

        ErrorInfo crashInfo = new ErrorInfo();
        crashInfo.setErrorInfo(errorInfo);
        crashInfo.setErrorPhone("Brand " + brand + ",Model " + model + "," + "SDKVersion " + sdk);
        String time = format.format(new Date());
        crashInfo.setErrorTime(time);
        crashInfo.setErrorSavePath(mCrashLogSavePath);
        return ErrorInfo.errorToJson(crashInfo);
    }

    /**
     * 保存错误信息到文件中
     *
     * @param crashInfo
     */
    public void saveCrashInfo2File(String crashInfo, String path, boolean append) {
        StringBuilder sb = new StringBuilder();
        String time = format.format(new Date());
        // Each entry is the time, the marker " -->", the JSON text, then a CRLF and an extra
        // newline, so a blank line separates records.
        sb.append(time)
                .append(" -->")
                .append(crashInfo)
                .append("\r\n\n");
        try {
            // handleException passes append true, so records accumulate at the end of the file; an
            // IOException drops the record silently.
            FileWriter fileWriter = new FileWriter(path, append);
            fileWriter.write(sb.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException ioException) {
            ioException.getMessage();
        }
    }

    private int readPostCount() {
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SPF_CRASH, Context.MODE_PRIVATE);
            return sharedPreferences.getInt(KEY_COUNT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    private void savePostCount(int count) {
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SPF_CRASH, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_COUNT, count);
            // commit writes synchronously, so the new count is on disk before the process is ended
            // a few seconds later.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private long readLastPostTime() {
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SPF_CRASH, Context.MODE_PRIVATE);
            return sharedPreferences.getLong(KEY_DATE, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void saveLastPostTime(long time) {
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SPF_CRASH, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_DATE, time);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
