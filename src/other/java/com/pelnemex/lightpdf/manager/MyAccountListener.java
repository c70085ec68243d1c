/*
 * Listens to four account event sources and turns their JSON responses into changes to the user
 * held by LoginManager. addAccountObserver registers one shared observer with all four, and
 * deleteAccountObserver removes it from the same four. The observer routes each event by the type
 * of its source, passing the argument, which must be a String, to one handler. Login results
 * replace the stored user, notify LoginManager's observers and post the identity token on the
 * key_login event channel, while password and binding results patch the current user in place.
 */
package com.pelnemex.lightpdf.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.account.manager.AccountBindListener;
import com.pelnemex.account.manager.AccountChangePwdListener;
import com.pelnemex.account.manager.AccountListener;
import com.pelnemex.account.manager.AccountRegisterListener;
import com.pelnemex.common.interfa.Callback;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.event.LiveEventBus;
import com.pelnemex.lightpdf.GlobalApplication;
import com.pelnemex.lightpdf.R;
import com.pelnemex.lightpdf.bean.User;
import com.pelnemex.lightpdf.bean.UserInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountListener extends Observable {

    /**
     * Set to true by each successful onLoginResult; nothing in this class sets it back to false.
     */
    public static boolean hasUserInfoChanged = false;

    private String TAG = MyAccountListener.class.getSimpleName();

    private Context mContext;

    private Callback loginSuccessCallback;

    public static MyAccountListener getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        public static final MyAccountListener INSTANCE = new MyAccountListener();
    }

    private MyAccountListener() {
        initData();
    }

    private void initData() {
        mContext = GlobalApplication.getContext();
    }

    public void addAccountObserver() {
        AccountBindListener.getInstance().addObserver(mAccountObserver);
        AccountChangePwdListener.getInstance().addObserver(mAccountObserver);
        AccountListener.getInstance().addObserver(mAccountObserver);
        AccountRegisterListener.getInstance().addObserver(mAccountObserver);
    }

    public void deleteAccountObserver() {
        AccountBindListener.getInstance().deleteObserver(mAccountObserver);
        AccountChangePwdListener.getInstance().deleteObserver(mAccountObserver);
        AccountListener.getInstance().deleteObserver(mAccountObserver);
        AccountRegisterListener.getInstance().deleteObserver(mAccountObserver);
    }

    private Observer mAccountObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (o instanceof AccountListener) {
                String data = (String) arg;
                onLoginResponse(data);
            }

            if (o instanceof AccountRegisterListener) {
                String data = (String) arg;
                onAccountRegisterResponse(data);
            }

            if (o instanceof AccountBindListener) {
                String data = (String) arg;
                onBindAccountResponse(data);
            }

            if (o instanceof AccountChangePwdListener) {
                String data = (String) arg;
                onPwdChangeResponse(data);
            }
        }
    };


    /**
     * Register responses are received but cause no change.
     */
    private void onAccountRegisterResponse(String data) {

    }

    private void onPwdChangeResponse(String data) {
        Logger.d(TAG, "onLoginData：" + (data == null ? "" : data.length()));
        // An empty body or the literal {} is treated as a failed request and only shows a toast.
        if (TextUtils.isEmpty(data) || data.equals("{}")) {
            ToastUtil.show(mContext, R.string.account_request_error);
            return;
        }

        JSONObject r = null;
        try {
            r = new JSONObject(data);
            String apiToken = r.optString("api_token");
            String identityToken = r.optString("identity_token");
            // optString yields an empty string for a missing key. The user is left alone only when
            // both tokens are missing, so a response that carries just one token still clears the
            // other to empty.
            if (apiToken.isEmpty() && identityToken.isEmpty()) {
                return;
            }

            UserInfo userInfo = LoginManager.getInstance().getUserInfo();
            if (userInfo != null) {
                userInfo.setApi_token(apiToken);
                userInfo.setIdentity_token(identityToken);
                // Saved with notification off, so LoginManager's observers are not told of the
                // token change.
                LoginManager.getInstance().saveUserInfo(userInfo, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBindAccountResponse(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject r = new JSONObject(data);
            String phone = r.optString("telephone");
            String email = r.optString("email");
            // The same rule as the token case applies: with only email present, the stored
            // telephone is overwritten with an empty string.
            if (phone.isEmpty() && email.isEmpty()) {
                return;
            }
            UserInfo userInfo = LoginManager.getInstance().getUserInfo();
            if (userInfo != null) {
                User user = userInfo.getUserInfo();
                user.setTelephone(phone);
                user.setEmail(email);
                userInfo.setUserInfo(user);
                // Unlike the token update, this save notifies LoginManager's observers.
                LoginManager.getInstance().saveUserInfo(userInfo, true);
            }
        } catch (Exception e) {
        }
    }

    private void onLoginResponse(String data) {
        Logger.d(TAG, "onLoginData：" + (data == null ? "" : data.length()));
        if (TextUtils.isEmpty(data) || data.equals("{}")) {
            ToastUtil.show(mContext, R.string.account_login_fail);
            onLoginResult(null);
            return;
        }

        // parse2Bean renames the user key, so the callback below gets the rewritten text rather
        // than the raw response, and it runs only after the user has been saved.
        UserInfo userInfo = UserInfo.parse2Bean(data);
        onLoginResult(userInfo);
        if (loginSuccessCallback != null && userInfo != null) {
            loginSuccessCallback.onCallback(userInfo.getOriginal_data());
        }
    }
    /**
     * A null user, as passed for an empty response, changes nothing and posts no event.
     */
    public void onLoginResult(UserInfo userInfo) {
        if (userInfo != null) {
            LoginManager.getInstance().saveUserInfo(userInfo, true);

            //发送登录结果
            LiveEventBus.get()
                    .with("key_login")
                    .setValue(userInfo.getIdentity_token());
            hasUserInfoChanged = true;
        }
    }

    public void setOnLoginSuccess(Callback callback) {
        loginSuccessCallback = callback;
    }

}
