package com.pelnemex.lightpdf;

import android.content.Context;

import com.dratalor.accountui.AccountUIApplication;
import com.dratalor.commondata.CommonDataInitializer;
import com.pelnemex.common.business.api.AppConfig;
import com.pelnemex.lightpdf.crasherror.CrashHandler;
import com.pelnemex.lightpdf.utils.StoragePaths;
import com.pelnemex.mvvmframework.MVVMApplication;

import app.log.behavior.WxBehaviorManager;
import app.startup.AppInitializer;
import config.WxBehaviorConfig;
import config.WxBehaviorCredentials;

import java.io.File;

import payment.PaymentManager;

/**
 * The app's start: it keeps the application context for the static callers and starts the
 * stored data, the crash log and the modules.
 */
public class GlobalApplication extends MVVMApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppConfig.getInstance().init(this);
        new CommonDataInitializer().create(this);
        // the account side; with logging on, a user's VIP is loaded when they log in
        AccountUIApplication.INSTANCE.init(this);
        AccountUIApplication.INSTANCE.setLogEnabled(true);
        AppInitializer.getInstance().setTwitterEnabled(true);
        AccountUIApplication.INSTANCE.start();
        // the terms are accepted on the Dart side before any account screen opens: hand on that consent
        AccountUIApplication.INSTANCE.reset();
        CrashHandler.getInstance().init(this, StoragePaths.logDir + File.separator + "crash.log");
        WxBehaviorManager.getInstance().init(this,
                new WxBehaviorConfig("cn-hongkong.log.aliyuncs.com", "wx-user-behavior", null, "WxBehavior", "WxBehavior"),
                new WxBehaviorCredentials("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET"));
        PaymentManager.getInstance().init(this);
    }
}
