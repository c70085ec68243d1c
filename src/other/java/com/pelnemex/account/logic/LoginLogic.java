/*
 * Sends the account service's login and captcha requests as POST forms to paths under
 * AccountConfig's base URL, passing each built call to the library's execute with the caller's
 * Callback. Every login adds language, brand_id and app_id, while the captcha requests add
 * brand_id only. All of these ids come from the AccountIdBean held by AccountApplication, so
 * setAppAccountName must have stored a registered bean before any request runs. The type field
 * picks the credential kind from AccountConstant.TYPE, and the captcha scene field is a SceneType
 * constant's name.
 */
package com.pelnemex.account.logic;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.AccountConstant;
import com.pelnemex.account.AccountApplication;
import com.pelnemex.common.LocalEnvUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

public class LoginLogic {
    private static final String TAG = "LoginLogic";

    /**
     * 帐号+密码登陆
     */
    public static void loginByPassword(String account, String pwd, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/login");
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        if (!TextUtils.isEmpty(account) && account.contains("@")) {
            builder.addParams("email", account);
            builder.addParams("type", String.valueOf(AccountConstant.TYPE.EMAIL_PWD));
        } else {
            builder.addParams("telephone", account);
            builder.addParams("type", String.valueOf(AccountConstant.TYPE.PHONE_PWD));
        }

        builder.addParams("password", pwd);
        builder.addParams("language", LocalEnvUtil.getCountry());
        // getAccountIdBean is dereferenced directly, so a null bean throws here before the request
        // is sent.
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.addParams("app_id", AccountApplication.getInstance().getAccountIdBean().getAppId());
        builder.build().execute(callback);
    }

    /**
     * 手机+验证码
     *
     * @param countryCode
     * @param captcha
     * @param callback
     */
    public static void loginByPhoneCaptcha(String countryCode, String telephone, String captcha, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/login");
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        // Unlike loginByPassword, the phone login sends country_code separately from the telephone
        // number.
        builder.addParams("country_code", countryCode);
        builder.addParams("telephone", telephone);
        builder.addParams("captcha", captcha);
        builder.addParams("language", LocalEnvUtil.getCountry());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.addParams("app_id", AccountApplication.getInstance().getAccountIdBean().getAppId());
        builder.addParams("type", String.valueOf(AccountConstant.TYPE.PHONE_VERIFY));
        builder.build().execute(callback);

    }

    /**
     * 邮箱+验证码登陆
     *
     * @param email
     * @param captcha
     * @param callback
     */
    public static void loginByEmailCaptcha(String email, String captcha, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/login");
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        builder.addParams("email", email);
        builder.addParams("captcha", captcha);
        builder.addParams("language", LocalEnvUtil.getCountry());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.addParams("app_id", AccountApplication.getInstance().getAccountIdBean().getAppId());
        builder.addParams("type", String.valueOf(AccountConstant.TYPE.EMAIL_VERIFY));
        builder.build().execute(callback);
    }


    /**
     * Sends brand_id but no app_id, and takes language from getLanguage, whereas the other
     * requests here use getCountry.
     */
    public static void getPhoneCaptcha(String countryCode, String telephone, SceneType scene, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/captcha");
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        builder.addParams("country_code", countryCode);
        builder.addParams("telephone", telephone);
        // name() sends the constant's identifier, such as resetpwd, so renaming a SceneType
        // constant changes the value the server receives.
        builder.addParams("scene", scene.name());
        builder.addParams("language", LocalEnvUtil.getLanguage());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());

        Log.d(TAG,"url:"+url);
        Log.d(TAG,"country_code:"+countryCode+",telephone:"+telephone+","+"language:"+ LocalEnvUtil.getCountry()
                +",brand_id:"+AccountApplication.getInstance().getAccountIdBean().getBrandId()
                +",scene:"+scene.name());
        builder.build().execute(callback);
    }

    public static void getEmailCaptcha(String email, SceneType scene, Callback callback) {
        String url = AccountConfig.getAccountUrl("/api/captcha");
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        builder.addParams("email", email);
        builder.addParams("scene", scene.name());
        builder.addParams("language", LocalEnvUtil.getCountry());
        builder.addParams("brand_id", AccountApplication.getInstance().getAccountIdBean().getBrandId());
        builder.build().execute(callback);
    }


    /**
     * Constant names are sent verbatim as the scene field; ordinals are never sent, so only the
     * names matter.
     */
    public enum SceneType {
        register,
        login,
        resetpwd,
        bind
    }
}
