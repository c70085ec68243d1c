/*
 * Keeps one shared CommonDataManager, created lazily through a nested holder class, which stores
 * the application and its application context once init runs. getContext returns null until init
 * has been called, and init and logInitDone both return the same instance so calls can be chained.
 */
package com.dratalor.commondata;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class CommonDataManager {
    protected Context context;
    private Application application;

    public CommonDataManager init(Application application) {
        context = application.getApplicationContext();
        this.application = application;
        return this;
    }

    public static CommonDataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    /**
     * The JVM builds INSTANCE the first time getInstance touches this holder, so creation needs no
     * explicit locking.
     */
    private static class InstanceHolder {
        public final static CommonDataManager INSTANCE = new CommonDataManager();
    }

    public Context getContext() {
        return context;
    }

    public CommonDataManager logInitDone() {
        Log.d("CommonDataApplication", "init over!");
        return this;
    }
}
