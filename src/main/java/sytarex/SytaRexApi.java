/*
 * Forwards login, phone-info, auth-page and UI settings calls to the LoginCore singleton, and the
 * operator lookup to OperatorHelper. It adds only fixed arguments and debug logs, and keeps no
 * state beyond its lazily created instance.
 */
package sytarex;

import android.content.Context;

import logincore.LoginCore;

import loginlistener.ActionListener;
import loginlistener.AuthPageEventListener;
import loginlistener.AuthPageResultListener;
import loginlistener.LoginListener;
import loginlistener.PhoneInfoListener;
import loginlistener.SettingsListener;

import loginsupport.OperatorHelper;
import loginsupport.UiConfig;

import loginutil.LogUtil;

public class SytaRexApi {
    private SytaRexApi() {
    }

    /**
     * volatile makes the double-checked locking in getInstance correct: a thread that sees a
     * non-null value also sees a fully constructed object.
     */
    private static volatile SytaRexApi instance;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two racing threads from each creating one.
     */
    public static SytaRexApi getInstance() {
        if (instance == null) {
            synchronized (SytaRexApi.class) {
                if (instance == null) {
                    instance = new SytaRexApi();
                }
            }
        }
        return instance;
    }

    public void prefetch() {
        LoginCore.getInstance().prefetch();
    }

    public String getOperatorType(Context context) {
        LogUtil.debug("ProcessShanYanLogger", "getOperatorType");
        return OperatorHelper.getInstance().getOperatorType(context);
    }

    public void preGetPhone(PhoneInfoListener phoneInfoListener) {
        // Passes a fixed 0 as the first argument, as login also does.
        LoginCore.getInstance().getPhoneInfo(0, phoneInfoListener);
    }

    public void login(Context context, String appId, LoginListener loginListener) {
        // Only the application context is handed to LoginCore, so the caller's activity is not
        // retained through this call.
        LoginCore.getInstance().login(0, context.getApplicationContext(), appId, loginListener);
    }

    public void requestAuth(boolean finishOnSuccess, AuthPageResultListener resultListener, AuthPageEventListener eventListener) {
        LoginCore.getInstance().requestAuth(finishOnSuccess, resultListener, eventListener);
    }

    public void dismissAuthPage() {
        LoginCore.getInstance().dismissAuthPage();
    }

    public void setListener(ActionListener listener) {
        LoginCore.getInstance().setActionListener(listener);
    }

    /**
     * portrait must be non-null because it is logged with toString() before forwarding. The third
     * argument is always null.
     */
    public void setThemeConfig(UiConfig portrait, UiConfig landscape) {
        LogUtil.debug("UIShanYanTask", "setAuthThemeConfig shanPortraitYanUIConfig", portrait.toString());
        LoginCore.getInstance().setThemeConfig(portrait, landscape, null);
    }

    public void setLogEnabled(boolean enabled) {
        LoginCore.getInstance().setLogEnabled(enabled);
    }

    public void setCheckBoxValue(boolean checked) {
        LoginCore.getInstance().setCheckBoxValue(checked);
    }

    public void setAuthAnimation(boolean enabled) {
        LoginCore.getInstance().setAuthAnimation(enabled);
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        LoginCore.getInstance().setSettingsListener(settingsListener);
    }
}
