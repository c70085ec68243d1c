/*
 * Keeps one process-wide set of account-module settings behind a lazily created singleton,
 * configured through chained setters that each return the same instance. applicationOnCreate must
 * run first, because it stores the Application and its context in static fields that init and
 * other callers read. setAppAccountName resolves the app's id record from
 * AccountConstant.AppNameMap, which LoginLogic reads for every request. The policy and third-party
 * setters write straight into static fields of AccountPolicyUtil and Constant.
 */
package com.pelnemex.account;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.AccountConstant;
import com.pelnemex.account.bean.AccountIdBean;
import com.pelnemex.account.ui.fragment.AccountPolicyUtil;
import com.pelnemex.account.ui.helper.CountryCodeHelper;
import com.pelnemex.auth.util.Constant;

public class AccountApplication {
    public static final String DEFAULT_BRAND = "Examplesoft";
    /**
     * Static, so the context is shared by all callers; it stays null until applicationOnCreate
     * runs.
     */
    private static Context mContext;
    private static Application mApplication;
    private String mAppName = DEFAULT_BRAND;
    private String mAppUniqueName = DEFAULT_BRAND;
    /**
     * Null until setAppAccountName is called with a registered name; LoginLogic reads its brand
     * and app ids without a null check.
     */
    private AccountIdBean mAccountIdBean;

    /**
     * Defaults are no auto login, auto close on, the back button visible, and third-party entries
     * shown for both the overseas and the Cn case.
     */
    private boolean bAutoLogin = false;
    private boolean bAutoClose = true;
    private boolean bBackBtnVisible = true;
    private boolean bAuthVisibleOverseas = true;
    private boolean bAuthVisibleCn = true;

    /**
     * Starts at 0, which Android never assigns as a resource id.
     */
    private int mBtnResourceId = 0;

    /**
     * Holder class: INSTANCE is created when getInstance first touches Instance, and JVM class
     * initialization makes that creation happen once, even across threads.
     */
    private static class Instance {
        private static final AccountApplication INSTANCE = new AccountApplication();
    }


    public static AccountApplication getInstance() {
        return Instance.INSTANCE;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Application getApplication() {
        return mApplication;
    }


    public AccountApplication applicationOnCreate(Application application) {
        // Stores the application context rather than the passed object's shorter-lived contexts,
        // so the static field holds a process-lifetime context.
        mContext = application.getApplicationContext();
        mApplication = application;
        return this;
    }

    public AccountApplication init() {
        // Needs getContext to be set, so call applicationOnCreate before init.
        CountryCodeHelper.initDefaultPhoneCode(getContext());
        return this;
    }

    public AccountApplication setAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public String getAppName() {
        return mAppName;
    }

    public AccountApplication setAppUniqueName(String appUniqueName) {
        this.mAppUniqueName = appUniqueName;
        return this;
    }

    public String getAppUniqueName() {
        return mAppUniqueName;
    }

    public AccountIdBean getAccountIdBean() {
        return mAccountIdBean;
    }

    public boolean isAutoLogin() {
        return bAutoLogin;
    }

    public AccountApplication setAppAccountName(String appName) {
        // An unregistered name sets the field to null rather than keeping the previous bean.
        mAccountIdBean = AccountConstant.AppNameMap.getAccountIdBean(appName);
        return this;
    }

    public AccountApplication setAutoLogin(boolean autoLogin) {
        bAutoLogin = autoLogin;
        return this;
    }

    public boolean isAutoClose() {
        return bAutoClose;
    }

    public AccountApplication setAutoClose(boolean autoClose) {
        bAutoClose = autoClose;
        return this;
    }

    public boolean isBackBtnVisible() {
        return bBackBtnVisible;
    }

    public AccountApplication setBackBtnVisible(boolean backBtnVisible) {
        bBackBtnVisible = backBtnVisible;
        return this;
    }

    public AccountApplication setAuthVisibleOverseas(boolean authVisibleOverseas) {
        bAuthVisibleOverseas = authVisibleOverseas;
        return this;
    }

    public boolean isAuthVisibleOverseas() {
        return bAuthVisibleOverseas;
    }

    public AccountApplication setAuthVisibleCn(boolean authVisibleCn) {
        bAuthVisibleCn = authVisibleCn;
        return this;
    }

    public boolean isAuthVisibleCn() {
        return bAuthVisibleCn;
    }

    public int getBtnResourceId() {
        return mBtnResourceId;
    }

    public AccountApplication setBtnResourceId(int btnResourceId) {
        mBtnResourceId = btnResourceId;
        return this;
    }

    public AccountApplication setPolicyLinkCn(String termsUrl, String privacyUrl, String cookiesUrl) {
        // Empty or null URLs are skipped, so the values already held by AccountPolicyUtil stay in
        // place.
        if (!TextUtils.isEmpty(termsUrl)) {
            AccountPolicyUtil.setTerms_url_cn(termsUrl);
        }
        if (!TextUtils.isEmpty(privacyUrl)) {
            AccountPolicyUtil.setPrivacy_url_cn(privacyUrl);
        }
        if (!TextUtils.isEmpty(cookiesUrl)) {
            AccountPolicyUtil.setCookies_url_cn(cookiesUrl);
        }
        return this;
    }

    public AccountApplication setPolicyLink(String termsUrl, String privacyUrl, String cookiesUrl) {
        if (!TextUtils.isEmpty(termsUrl)) {
            AccountPolicyUtil.setTerms_url(termsUrl);
        }
        if (!TextUtils.isEmpty(privacyUrl)) {
            AccountPolicyUtil.setPrivacy_url(privacyUrl);
        }
        if (!TextUtils.isEmpty(cookiesUrl)) {
            AccountPolicyUtil.setCookies_url(cookiesUrl);
        }
        return this;
    }


    public AccountApplication setWechatId(String appId) {
        // Writes a global static in Constant, so the value is shared by every user of that class
        // and the last call wins.
        Constant.WECHAT_APP_ID = appId;
        return this;
    }

    public AccountApplication setDingId(String appId) {
        Constant.DINGTALK_APP_ID = appId;
        return this;
    }

    public AccountApplication setWechatAccount(String account) {
        Constant.WECHAT_ACCOUNT = account;
        return this;
    }

    public AccountApplication setDingAccount(String account) {
        Constant.DING_ACCOUNT = account;
        return this;
    }

    public AccountApplication setFacebookAccount(String account) {
        Constant.FACEBOOK_ACCOUNT = account;
        return this;
    }
}
