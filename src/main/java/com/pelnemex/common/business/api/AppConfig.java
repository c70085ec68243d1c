/*
 * Holds the application context in a process-wide instance and reads the manifest meta-data afresh
 * on every call. init must run before the getters mean anything: until then metaData gives an
 * empty Bundle, so flags read false and strings read "". Meta and Distribution are made per call,
 * have no state of their own, and read through the same static helpers.
 */
package com.pelnemex.common.business.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The build's settings, read from the manifest's meta-data: app_type, built_in_app_type, pro_id,
 * debug, mainland (the distribution) and auto_update.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private Context context;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public AppConfig init(Context context) {
        // Only the application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        return this;
    }

    public static Meta meta() {
        return new Meta();
    }

    public static Distribution distribution() {
        return new Distribution();
    }

    public boolean isAutoUpdate() {
        return metaData().getBoolean("auto_update", false);
    }

    private static Bundle metaData() {
        Context ctx = INSTANCE.context;
        if (ctx == null) return Bundle.EMPTY;
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data gives null here, and Bundle.EMPTY spares every caller a
            // null check.
            return info.metaData == null ? Bundle.EMPTY : info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    private static String string(String key) {
        Object value = metaData().get(key);
        // String.valueOf turns non-text meta-data into text, so an integer value 123 gives "123".
        // A missing key gives "", never null.
        return value == null ? "" : String.valueOf(value);
    }

    public static class Meta {
        public boolean isDebug() {
            return metaData().getBoolean("debug", false);
        }

        public String getAppType() {
            return string("app_type");
        }

        public String getBuildInAppType() {
            return string("built_in_app_type");
        }

        public String getProId() {
            return string("pro_id");
        }
    }

    public static class Distribution {
        /** True for the mainland China build. */
        public boolean isMainland() {
            return metaData().getBoolean("mainland", false);
        }
    }
}
