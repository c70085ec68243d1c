/*
 * Holds the third-party login settings and the event names logged around login. The fields without
 * final can be reassigned at runtime, so the login requests and SDK setup that read them use
 * whatever value is current when they run. FACEBOOK_ACCOUNT has no initial value and reads null
 * until something assigns it.
 */
package com.pelnemex.auth.util;

public class Constant {
    public static String FACEBOOK_ACCOUNT;

    /**
     * Used twice by the WeChat flow: to create the SDK API object and to register the app with it
     * before a request is sent.
     */
    public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Sent as the "account" form field when the WeChat code is exchanged at /api/login.
     */
    public static String WECHAT_ACCOUNT = "lightmvapp";

    /**
     * Passed to requestIdToken, so Google sign-in returns an ID token issued for this client ID,
     * which is then posted to the server.
     */
    public static String GOOGLE_APP_ID = "YOUR_GOOGLE_CLIENT_ID";

    public static String DINGTALK_APP_ID = "YOUR_DINGTALK_APP_ID";
    /**
     * Sent as the "account" form field when the DingTalk code is exchanged at /api/login.
     */
    public static String DING_ACCOUNT = "native";

    //Facebook
    public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    //Twitter 开发者平台授权信息
    public final static String TWITTER_APP_ID = "YOUR_TWITTER_APP_ID";
    public final static String TWITTER_APP_SECRET = "YOUR_TWITTER_APP_SECRET";

    /**
     * Event names for login analytics; each value is the exact string recorded, so renaming a
     * value changes what gets logged.
     */
    public static class LogRecord {

        public static final String EXPOSE_PWDLESSLOGINPAGE = "expose_pwdlessLoginPage";
        //    现象统计	用户申请免密登录邮箱验证码
        public static final String CLICK_PWDLESSLOGINPAGE_GETVERIFICATIONCODE = "click_pwdlessLoginPage_getVerificationCode";
        //    现象统计	用户申请免密登录邮箱验证码失败
        public static final String CLICK_PWDLESSLOGINPAGE_GETVERIFICATIONCODEFAILED = "click_pwdlessLoginPage_getVerificationCodeFailed";

        //    现象统计	验证码发送次数超限
        public final static String CLICK_PWDLESSLOGINPAGE_GETVERIFICATIONCODE_OUTOFLIMIT = "click_pwdlessLoginPage_getVerificationCode_outOfLimit";

        //    现象统计	用户点击登录按钮	用户点击登录按钮
        public static final String CLICK_LOGIN = "click_login";
        //    现象统计	用户输入登录邮箱错误	用户输入登录邮箱错误
        public static final String INPUTERROR_EMAIL = "inputError_email";
        //    现象统计	用户输入登录密码错误	用户输入登录密码错误
        public static final String INPUTERROR_PWD = "inputError_pwd";
        //    现象统计	用户输入登录邮件验证码错误	用户输入登录邮件验证码错误
        public static final String INPUTERROR_VERIFICATIONCODE = "inputError_verificationCode";
        //    现象统计	用户输入登录手机号错误	用户输入登录手机号错误
        public static final String INPUTERROR_PHONE = "inputError_phone";
        //    现象统计	用户登录失败	用户登录失败
        public static final String LOGINFAILED = "loginFailed";

        //    现象统计	click_thirdPartyLogin	第三方登录
        public static final String CLICK_THIRDPARTYLOGIN = "click_thirdPartyLogin";

        //    性能统计	duration_login: 登录耗时统计	duration_login
        public static final String DURATION_LOGIN = "duration_login";
        /**
         * Success counterpart to LOGINFAILED.
         */
        public static final String LOGINSUCCESSFULLY = "loginSuccessfully";
    }
}
