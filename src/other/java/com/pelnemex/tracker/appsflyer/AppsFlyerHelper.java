/*
 * Sets up AppsFlyer attribution on a background thread, decides when tracking may start, and turns
 * the install's conversion data into a channel string handed to the registered AfCallback. The
 * chained setters must run before init, because initAF reads bDebug, mOriginalChannel and the key
 * later on the pool thread. On devices that lack Google services or Google Play, device
 * identifiers are configured first. On API 23 to 28, tracking also waits for
 * startTrackingAfterPermission while the phone-state permission is missing. The resolved channel
 * is kept both in SharedPreferences and in a file under public Downloads, and read back on later
 * launches whose data carry no channel.
 */
package com.pelnemex.tracker.appsflyer;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.PermissionsChecker;
import com.pelnemex.common.Thread.ThreadManager;
import com.pelnemex.common.interfa.Callback;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.tracker.util.AppUtil;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.oaid.OaidClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppsFlyerHelper {
    private String TAG = "AppsFlyerHelper";
    private final String AP_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private Context mContext;
    private Application mApplication;
    private String mApDevKey;
    private String mOriginalChannel;
    private boolean bDebug;

    private AfCallback mAfCallback;

    /**
     * Receives the resolved channel, which may be null when conversion data fails or no channel is
     * found. When the value comes from the storage file, the call runs on a ThreadManager pool
     * thread rather than the caller's thread.
     */
    public interface AfCallback {
        void changeAppChannel(String channel);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class Instance {
        public static final AppsFlyerHelper INSTANCE = new AppsFlyerHelper();
    }

    private AppsFlyerHelper() {
    }

    public static AppsFlyerHelper getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Each setter only stores a value and returns this for chaining; nothing is applied until
     * initAF runs, so call them before init.
     */
    public AppsFlyerHelper setCallback(AfCallback callback) {
        mAfCallback = callback;
        return this;
    }

    public AppsFlyerHelper setOriginalChannel(String channel) {
        this.mOriginalChannel = channel;
        return this;
    }

    public AppsFlyerHelper setDebug(boolean debug) {
        this.bDebug = debug;
        return this;
    }

    /**
     * Uses the AP_DEV_KEY constant as the key.
     */
    public void init(Application application) {
        init(application, AP_DEV_KEY);
    }

    /**
     * Stores the application, its context and the key, then runs initAF on the long pool, so the
     * OAID fetch in initCnAttributionId stays off the calling thread.
     */
    public void init(Application application, String apDevKey) {
        mApplication = application;
        mContext = application.getApplicationContext();
        mApDevKey = apDevKey;
        ThreadManager.getLongPool().execute(new Runnable() {
            @Override
            public void run() {
                initAF();
            }
        });
    }

    private void initAF() {
        // Debug takes precedence over mOriginalChannel. With neither set, no out-of-store value is
        // applied. Both are set before tracking starts, so the first report carries them.
        if (bDebug) {
            AppsFlyerLib.getInstance().setOutOfStore("Debug");
            AppsFlyerLib.getInstance().setDebugLog(true);
        } else if (mOriginalChannel != null) {
            AppsFlyerLib.getInstance().setOutOfStore(mOriginalChannel);
        }
        // Devices with Google services and Play start at once. Others get identifier setup first,
        // then start only if isNeedAuthGetIMEI is false or PermissionsChecker does not report
        // READ_PHONE_STATE as lacking; otherwise tracking waits for startTrackingAfterPermission.
        if (isOverseaPhone()) {
            startTracking();
        } else {//国内
            initCnAttributionId();
            if (!isNeedAuthGetIMEI() || !PermissionsChecker.lacksPermissions(mContext, Manifest.permission.READ_PHONE_STATE)) {
                startTracking();
            }
        }
    }

    /**
     * Below Q the SDK is told to collect IMEI and Android ID, and from API 23 the minimum time
     * between sessions is set to 5. From Q on, an OAID fetched with a one-second timeout is passed
     * on when one is returned, and OAID collection is enabled either way.
     */
    private void initCnAttributionId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AppsFlyerLib.getInstance().setCollectIMEI(true);
            AppsFlyerLib.getInstance().setCollectAndroidID(true);
            if (Build.VERSION.SDK_INT >= 23) {
                AppsFlyerLib.getInstance().setMinTimeBetweenSessions(5);
            }
        } else {
            OaidClient client = new OaidClient(mApplication, 1L, TimeUnit.SECONDS);
            OaidClient.Info info = client.fetch();
            if (info != null) {
                Logger.d(TAG, "OaidClient.Info oaid: " + info.getId());
                AppsFlyerLib.getInstance().setOaidData(info.getId());
            }
            AppsFlyerLib.getInstance().setCollectOaid(true);
        }
    }

    /**
     * True only on devices without Google services or Play running API 23 to 28, where IMEI access
     * needs a runtime grant. Example: such a phone on API 26 returns true, while the same phone on
     * API 29 returns false.
     */
    public boolean isNeedAuthGetIMEI() {
        return isCnPhone() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Both Google services and Google Play must be present; if either one is missing, isCnPhone is
     * true.
     */
    public boolean isOverseaPhone() {
        return AppUtil.isGoogleServicesInstalled(mContext) && AppUtil.isGooglePlayInstalled(mContext);
    }

    public boolean isCnPhone() {
        return !isOverseaPhone();
    }

    /**
     * The SDK is initialised with conversionListener before startTracking is called, so the
     * listener is in place when attribution results arrive.
     */
    private void startTracking() {
        AppsFlyerLib.getInstance().init(mApDevKey, conversionListener, mApplication.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(mApplication, mApDevKey);
    }

    /**
     * Does nothing unless isNeedAuthGetIMEI holds, because in every other case initAF has already
     * started tracking. When it holds, IMEI and Android ID collection are enabled and tracking
     * starts.
     */
    public void startTrackingAfterPermission() {
        if (isNeedAuthGetIMEI()) {
            AppsFlyerLib.getInstance().setCollectIMEI(true);
            AppsFlyerLib.getInstance().setCollectAndroidID(true);
            startTracking();
        }
    }

    /**
     * Same guard as startTrackingAfterPermission, but it reports a new session through
     * reportTrackSession instead of calling init and startTracking again.
     */
    public void restartTracking() {
        if (isNeedAuthGetIMEI()) {
            AppsFlyerLib.getInstance().setCollectIMEI(true);
            AppsFlyerLib.getInstance().setCollectAndroidID(true);
            AppsFlyerLib.getInstance().reportTrackSession(mApplication);
        }
    }

    private AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            onInstallConversionDataSuccess(conversionData);
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Logger.d(TAG, "onConversionDataFail: " + errorMessage);
            // A failure is forwarded as a null channel, so the callback still gets an answer.
            changeAppChannel(null);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            Logger.d(TAG, "onAppOpenAttribution");
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Logger.d(TAG, "onAttributionFailure: " + errorMessage);
        }
    };

    /**
     * Picks the channel, preferring the ad set id over the media source. On first launch a
     * non-empty channel is cached and the callback is called even with null. On later launches a
     * non-empty channel refreshes the cache, and an empty one is replaced by the cached value.
     */
    private void onInstallConversionDataSuccess(Map<String, Object> conversionData) {
        // Null or empty data returns without calling the callback at all.
        if (null == conversionData || conversionData.size() == 0) {
            return;
        }
        Log.d(TAG, "conversionData:" + conversionData.toString());
        boolean isFirstLaunch = false;
        String mediaSource = null;
        String adSetID = null;
        // Keys that are absent leave the defaults in place: false for isFirstLaunch and null for
        // both strings.
        for (String attrName : conversionData.keySet()) {
            switch (attrName) {
                case "is_first_launch":
                    Object value = conversionData.get("is_first_launch");
                    if (value != null) {
                        isFirstLaunch = (boolean) value;
                    }
                    break;
                case "media_source":
                    mediaSource = (String) conversionData.get("media_source");
                    break;
                case "af_adset_id":
                    adSetID = (String) conversionData.get("af_adset_id");
                    break;
                default:
                    break;
            }
        }
        // The first-install event is sent before any channel handling.
        if (isFirstLaunch) {
            AppsFlyerUtil.trackFirstInstallEvent(mApplication);
        }

        // Example: af_adset_id "A1" with media_source "src" gives "A1"; an empty af_adset_id with
        // "src" gives "src"; if both are empty or missing, channel stays null.
        String channel = null;
        if (!TextUtils.isEmpty(adSetID)) {
            channel = adSetID;
        } else if (!TextUtils.isEmpty(mediaSource)) {
            channel = mediaSource;
        }

        if (isFirstLaunch) {
            // Only a non-empty channel is cached, so an empty first-launch result leaves any
            // stored value untouched while the callback still receives null.
            if (!TextUtils.isEmpty(channel)) {
                asyncSaveToCache(mContext, channel);
            }
            changeAppChannel(channel);
        } else {
            if (TextUtils.isEmpty(channel)) {
                // With no channel reported now, fall back to the stored one, which may arrive
                // later on a pool thread and may be null.
                asyncReadFromCache(mContext, new Callback() {
                    @Override
                    public void onCallback(Object data) {
                        String channel = data == null ? null : (String) data;
                        changeAppChannel(channel);
                    }
                });
            } else {
                // A channel reported on a later launch replaces the stored one before it is
                // forwarded.
                asyncSaveToCache(mContext, channel);
                changeAppChannel(channel);
            }
        }
    }

    /**
     * If no callback has been set, the channel is only logged and then dropped.
     */
    private void changeAppChannel(String channel) {
        Logger.d(TAG, "changeAppChannel mediaSource: " + channel);
        if (mAfCallback != null) {
            mAfCallback.changeAppChannel(channel);
        }
    }


    /**
     * SharedPreferences file name and the key under which the channel is kept.
     */
    private final String AppsflyerConfig = "AppsflyerConfig";
    private final String MediaSourceCache = "MediaSourceCache";

    /**
     * SharedPreferences are written first on the calling thread via apply, then the storage file
     * is written on the long pool. Exceptions from the file write are logged and swallowed.
     */
    private void asyncSaveToCache(Context context, String channel) {
        saveMediaSourceToCache(context, channel);
        ThreadManager.getLongPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveToStorage(context, channel);
                } catch (Exception e) {
                    Logger.e(e, TAG + " asyncSaveToStorage ex:");
                }
            }
        });
    }

    /**
     * A non-empty preference value goes to the callback at once, on the calling thread. Otherwise
     * the file is read on the long pool and the callback runs there with its first line, or with
     * null if the file is missing or the read throws.
     */
    private void asyncReadFromCache(Context context, Callback callback) {
        String channel = getMediaSourceFromCache(context);
        if (!TextUtils.isEmpty(channel)) {
            callback.onCallback(channel);
            return;
        }

        ThreadManager.getLongPool().execute(new Runnable() {
            @Override
            public void run() {
                String channel = null;
                try {
                    channel = readFromStorage(context);
                } catch (Exception e) {
                    Logger.e(e, TAG + " asyncReadFromStorage ex:");
                }
                callback.onCallback(channel);
            }
        });
    }

    private void saveMediaSourceToCache(Context context, String mediaSource) {
        try {
            context.getSharedPreferences(AppsflyerConfig, Context.MODE_PRIVATE).edit().putString(MediaSourceCache, mediaSource).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception is printed and the method returns null, the same result as a missing key.
     */
    private String getMediaSourceFromCache(Context context) {
        try {
            return context.getSharedPreferences(AppsflyerConfig, Context.MODE_PRIVATE).getString(MediaSourceCache, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private final String TEMP_DIR = "system_config";
    private final String TEMP_FILE_NAME = "system_file_aps";
    private final String TEMP_FILE_NAME_MIME_TYPE = "application/octet-stream";

    /**
     * Builds "system_" plus the part of the package name after its last dot, so "a.b.app" gives
     * "system_app". A name with no dot keeps its whole text, because lastIndexOf returns -1.
     * TEMP_FILE_NAME is used only if this throws.
     */
    private String getTempFileName(Context context) {
        String fileName;
        try {
            String pkgName = context.getPackageName();
            String pkgLastName = pkgName.substring(pkgName.lastIndexOf(".") + 1);
            fileName = "system_" + pkgLastName;
        } catch (Exception e) {
            fileName = TEMP_FILE_NAME;
        }
        return fileName;
    }

    private void saveToStorage(Context context, String mediaSource) {
        String fileName = getTempFileName(context);

        // From Q on, the file goes through MediaStore into Downloads/system_config, and an entry
        // saved before, matched on TITLE as readFromStorage matches it, is overwritten. Before Q it
        // is written, or overwritten, directly at that path on external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri mediaUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.TITLE, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, TEMP_FILE_NAME_MIME_TYPE);
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + TEMP_DIR);
            Uri uri = null;
            // Only the first matching row's id is used to build the URI that gets overwritten.
            Cursor cursor = contentResolver.query(mediaUri, new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.TITLE + "=?", new String[]{fileName}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(mediaUri, cursor.getLong(0));
                }
                cursor.close();
            }
            if (uri == null) {
                uri = context.getContentResolver().insert(mediaUri, values);
            }
            // If the insert also fails, nothing is written.
            if (uri == null) {
                return;
            }
            OutputStream os = null;
            try {
                // The "wt" mode truncates first, so a shorter channel leaves no tail of the longer
                // one written before.
                os = contentResolver.openOutputStream(uri, "wt");
                if (os != null) {
                    os.write(mediaSource.getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // Before Q, the Downloads/system_config folder is created if needed, and a failed
            // mkdirs aborts without writing.
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File parentDir = new File(downloads, TEMP_DIR);
            if (!parentDir.exists()) {
                boolean mkdirResult = parentDir.mkdirs();
                if (!mkdirResult) {
                    Log.e(TAG, "mkdirs fail: " + parentDir.getPath());
                    return;
                }
            }
            File file = new File(parentDir, fileName);
            FileWriter fw = null;
            try {
                boolean createResult = file.exists() || file.createNewFile();
                if (!createResult) {
                    Log.e(TAG, "createNewFile fail：" + file.getPath());
                    return;
                }
                // Append is false, so the channel replaces any earlier content.
                fw = new FileWriter(file, false);
                fw.write(mediaSource);
            } catch (IOException e) {
                Log.e(TAG, "createNewFile ex：" + file.getPath());
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses the same file name and location as saveToStorage for each API level. Returns only the
     * first line, or null when the entry or file does not exist or reading throws.
     */
    private String readFromStorage(Context context) {
        String fileName = getTempFileName(context);
        String mediaSource = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = new String[]{MediaStore.Downloads._ID};
            String selection;
            String[] selectionArgs;
            selection = MediaStore.Downloads.TITLE + "=?";
            selectionArgs = new String[]{fileName};
            Cursor cursor = contentResolver.query(collection, projection, selection, selectionArgs, null);

            // Only the first row matching the TITLE is read; with no match the cursor is just
            // closed and null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                // 获取 _id 字段的值
                int idColumnIndex = cursor.getColumnIndex(MediaStore.Downloads._ID);
                long id = cursor.getLong(idColumnIndex);
                Uri uri = ContentUris.withAppendedId(collection, id);
                cursor.close();
                InputStream is = null;
                BufferedReader br = null;
                try {
                    is = contentResolver.openInputStream(uri);
                    if (is != null) {
                        br = new BufferedReader(new InputStreamReader(is));
                        mediaSource = br.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        } else {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File parentDir = new File(downloads, TEMP_DIR);
            File file = new File(parentDir, fileName);
            if (file.exists()) {
                BufferedReader br = null;
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(file);
                    br = new BufferedReader(fileReader);
                    mediaSource = br.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return mediaSource;
    }

}
