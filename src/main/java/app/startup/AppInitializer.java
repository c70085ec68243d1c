/*
 * Holds app-wide startup settings in one lazily created instance and runs SDK and account setup in
 * two phases. The caller must call attachApplication first, because every later step reads the
 * static context it stores, then chain setters, then call initialize(). initialize() sets up
 * WeChat, optional Facebook, login privacy texts, a launch-argument listener and the VIP loader.
 * Work that must wait for privacy consent lives in onPrivacyAgreed(). initialize() calls it itself
 * when a stored preference shows consent was given on an earlier run, and onPrivacyAgreed() writes
 * that preference.
 */
package app.startup;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.pelnemex.common.SpUtils;
import com.pelnemex.common.business.api.AppConfig;
import com.pelnemex.common.event.LiveEventBus;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.manager.UserUpdateManager;
import com.pelnemex.vip.api.VipApi;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.dratalor.commondata.VipDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;

import account.VipInfo;

import analytics.AnalyticsHelper;

import app.login.FlagStore;
import app.login.SytaRexHelper;

import com.pelnemex.lightpdf.R;

import login.TwitterLoginManager;

import policy.LoginTextProvider;
import config.WechatConfig;

import userinfo.UserInfoLoader;

public class AppInitializer {

    /**
     * Suffix of the consent preference key; it is appended to the package name, so for package
     * "a.b" the key is "a.bagree_privacy_key".
     */
    private final String privacyKey = "agree_privacy_key";
    /**
     * Static and null until attachApplication runs; initialize(), onPrivacyAgreed() and
     * initTwitter() dereference it and would throw if called earlier.
     */
    private static Application application;
    private String proId;
    private boolean showAgreement = true;
    /**
     * Only written by its setter and read by its getter; whether onPrivacyAgreed runs at startup
     * depends on the stored preference instead.
     */
    private boolean privacyAccepted = false;
    private static Context appContext;
    /**
     * Can change after startup, because applyLaunchArgs overwrites it whenever a launch bundle
     * arrives on the event bus.
     */
    private boolean test = false;
    private boolean crashReport = true;
    private boolean facebookEnabled = false;
    private boolean twitterEnabled = false;
    /**
     * Overwritten by initialize() from SytaRexHelper.isSdkAvailable(), so this default only
     * applies if onPrivacyAgreed() runs before initialize().
     */
    private boolean sdkEnabled = true;
    private boolean sytaRex = false;
    private boolean vipEnabled = false;
    private boolean updateCheck = true;
    private boolean autoUpdate = true;
    private boolean eggEnabled = false;
    private boolean splashEnabled = false;
    private boolean loggingEnabled = true;//默认开启
    private boolean analyticsEnabled = true;//默认开启
    private boolean pushEnabled = true;//默认开启
    private int logoResId = 0;
    private int sloganResId = 0;

    /**
     * The nested holder class is initialized by the JVM on the first getInstance() call, which
     * creates the single instance exactly once without explicit locking.
     */
    private static class Holder {
        private static final AppInitializer INSTANCE = new AppInitializer();
    }

    public static Context getContext() {
        return appContext;
    }

    public static AppInitializer getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Must precede initialize(); it keeps both the Application and its application context in
     * static fields.
     */
    public AppInitializer attachApplication(Application app) {
        appContext = app.getApplicationContext();
        application = app;
        return this;
    }

    public AppInitializer setShowAgreement(boolean showAgreement) {
        this.showAgreement = showAgreement;
        return this;
    }

    public AppInitializer setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public AppInitializer setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
        return this;
    }

    public AppInitializer setPrivacyAccepted(boolean privacyAccepted) {
        this.privacyAccepted = privacyAccepted;
        return this;
    }

    public AppInitializer setProId(String proId) {
        this.proId = proId;
        return this;
    }

    public AppInitializer setAutoUpdate(boolean isAutoUpdate) {
        this.autoUpdate = isAutoUpdate;
        return this;
    }

    public AppInitializer setUpdateCheck(boolean updateCheck) {
        this.updateCheck = updateCheck;
        return this;
    }

    public AppInitializer setSplashEnabled(boolean splashEnabled) {
        this.splashEnabled = splashEnabled;
        return this;
    }

    public AppInitializer setCrashReport(boolean crashReport) {
        this.crashReport = crashReport;
        return this;
    }

    public AppInitializer setFacebookEnabled(boolean facebookEnabled) {
        this.facebookEnabled = facebookEnabled;
        return this;
    }

    public AppInitializer setTwitterEnabled(boolean twitterEnabled) {
        this.twitterEnabled = twitterEnabled;
        return this;
    }

    public AppInitializer setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
        return this;
    }

    public AppInitializer setVipEnabled(boolean vipEnabled) {
        this.vipEnabled = vipEnabled;
        return this;
    }

    public AppInitializer setLogoResId(int logoResId) {
        this.logoResId = logoResId;
        return this;
    }

    public AppInitializer setEggEnabled(boolean eggEnabled) {
        this.eggEnabled = eggEnabled;
        return this;
    }

    public AppInitializer setSloganResId(int sloganResId) {
        this.sloganResId = sloganResId;
        return this;
    }

    public AppInitializer setSytaRex(boolean sytaRex) {
        this.sytaRex = sytaRex;
        return this;
    }

    public AppInitializer setTest(boolean test) {
        this.test = test;
        return this;
    }

    /**
     * Flags read here (facebookEnabled, vipEnabled) must be set beforehand, because changing them
     * later does not undo or redo this setup.
     */
    public AppInitializer initialize() {
        // Refreshed before the consent check below, because onPrivacyAgreed() decides from this
        // value whether to initialize the SDK.
        sdkEnabled = SytaRexHelper.isSdkAvailable();
        WechatConfig.init(appContext);
        if (facebookEnabled) {
            initFacebook();
        }
        // An empty string resource leaves the provider's current privacy text unchanged instead of
        // replacing it with blank text.
        String sinaContent = appContext.getString(R.string.sina_privacy_content);
        String googleContent = appContext.getString(R.string.google_privacy_content);
        if (!TextUtils.isEmpty(sinaContent)) {
            LoginTextProvider.setSinaPrivacyText(sinaContent);
        }
        if (!TextUtils.isEmpty(googleContent)) {
            LoginTextProvider.setGooglePrivacyText(googleContent);
        }
        // The observer is not tied to a lifecycle, so applyLaunchArgs runs for every Bundle posted
        // to "AccountShellEgg" for as long as the process lives.
        LiveEventBus.get().with("AccountShellEgg", Bundle.class).myObserveForever(this::applyLaunchArgs);
        if (isVipEnabled()) {
            UserInfoLoader.INSTANCE.setVipLoader(this::loadVip);
        }
        // Finish the deferred setup if the privacy agreement was accepted earlier
        if (SpUtils.getBoolean(appContext, appContext.getPackageName() + privacyKey, false)) {
            onPrivacyAgreed();
        }
        // Runs on every initialize(), whether or not consent has been given.
        UserUpdateManager.INSTANCE.updateUserInfo(appContext);
        return this;
    }

    /**
     * Initializes the SDK before writing the consent flag, so later initialize() calls repeat this
     * whole method automatically. Twitter setup also waits for consent.
     */
    public void onPrivacyAgreed() {
        if (sdkEnabled) {
            SytaRexHelper.initSdk(application);
        }
        SpUtils.putBoolean(appContext, appContext.getPackageName() + privacyKey, true);
        AnalyticsHelper.init(getContext());
        if (twitterEnabled) {
            initTwitter();
        }
    }

    /**
     * Missing keys fall back to defaults: isTest uses the build's debug flag, isEggControl uses
     * false and isCN uses true. For example, a bundle holding only isCN=false sets the override
     * flag false, the enabled flag false and test to the debug flag.
     */
    private void applyLaunchArgs(Bundle bundle) {
        boolean newTest = bundle.getBoolean("isTest", AppConfig.meta().isDebug());
        boolean eggControl = bundle.getBoolean("isEggControl", false);
        boolean cnEnabled = bundle.getBoolean("isCN", true);
        FlagStore.INSTANCE.setOverrideFlag(eggControl);
        FlagStore.INSTANCE.setEnabledFlag(cnEnabled);
        setTest(newTest);
    }

    /**
     * Any exception is logged and swallowed so that startup continues without Facebook.
     */
    private void initFacebook() {
        try {
            FacebookSdk.sdkInitialize(appContext);
        } catch (Exception e) {
            Logger.e(e, "init facebook sdk error");
        }
    }

    /**
     * Key and secret come from the manifest meta-data entries "twitterKey" and "twitterSecret". If
     * the package has no meta-data, metaData is null and the resulting exception is caught and
     * logged. Any failure also skips TwitterLoginManager.initTwitter(), which runs only after
     * Twitter.initialize succeeds.
     */
    private void initTwitter() {
        try {
            ApplicationInfo appInfo = getContext().getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String key = appInfo.metaData.getString("twitterKey");
            String secret = appInfo.metaData.getString("twitterSecret");
            TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
            TwitterConfig config = new TwitterConfig.Builder(appContext)
                    .twitterAuthConfig(authConfig)
                    .build();
            Twitter.initialize(config);
            TwitterLoginManager.INSTANCE.initTwitter();
        } catch (Exception e) {
            Logger.e(e, "init twitter sdk error");
        }
    }

    public String getAppType() {
        return AppConfig.meta().getAppType();
    }

    public String getBuiltInAppType() {
        return AppConfig.meta().getBuildInAppType();
    }

    /**
     * An explicitly set id wins unless it is null or empty: proId "abc" returns "abc", while null
     * or "" returns the id from AppConfig metadata.
     */
    public String getProId() {
        return TextUtils.isEmpty(proId) ? AppConfig.meta().getProId() : proId;
    }

    public boolean isCrashReport() {
        return crashReport;
    }

    public boolean isEggEnabled() {
        return eggEnabled;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public int getSloganResId() {
        return sloganResId;
    }

    public boolean isSplashEnabled() {
        return splashEnabled;
    }

    public boolean isVipEnabled() {
        return vipEnabled;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isUpdateCheck() {
        return updateCheck;
    }

    public boolean isTest() {
        return test;
    }

    public boolean isShowAgreement() {
        return showAgreement;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isTwitterEnabled() {
        return twitterEnabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isPrivacyAccepted() {
        return privacyAccepted;
    }

    /**
     * Registered as the UserInfoLoader VIP loader by initialize() when vipEnabled is set. It
     * fetches VIP info with the user's api token and stores it in VipDataManager, blocking the
     * calling thread. It returns true only when a token exists and both the fetch and the save
     * finish. It returns false for a null user, an empty token or any exception, which is printed
     * rather than rethrown.
     */
    @WorkerThread
    public boolean loadVip(BaseUserInfo baseUserInfo, String callType) {
        try {
            if (baseUserInfo != null && !TextUtils.isEmpty(baseUserInfo.getApi_token())) {
                VipInfo vip = new VipApi().setToken(baseUserInfo.getApi_token()).getVipInfo();
                Log.d("loadVip", "loadVip:" + vip);
                VipDataManager.INSTANCE.saveDataInfo(vip);
                return true;
            }
            Log.d("loadVip", "api token is empty!");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
