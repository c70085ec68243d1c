/*
 * Holds shared account-service constants: string result codes that a response can carry, integer
 * login type values that LoginLogic sends as the type form field, and a lookup from app-name keys
 * to AccountIdBean records of app and brand ids. The lookup table is built once in a static
 * initializer and then only read through AppNameMap's getters. AccountApplication uses those
 * getters when an app sets its account name.
 */
package com.pelnemex;

import com.pelnemex.account.bean.AccountIdBean;

import java.util.HashMap;
import java.util.Map;

public class AccountConstant {
    /**
     * Codes are strings, so compare them with equals against the response value, not with ==. Most
     * are negative service codes, while 400, 401 and 403 reuse HTTP status numbers and 200 marks
     * success. The values are not kept in numeric order; for example, -214 comes before -212.
     */
    public static class CODE {
        /**
         * 成功
         */
        public static final String SUCCESS = "200";
        /**
         * 用户不存在
         */
        public static final String FAIL_USER_NOT_EXIST = "-200";
        /**
         * 无权限
         */
        public static final String FAIL_NO_PERMISSION = "-201";
        /**
         * 用户被禁止
         */
        public static final String FAIL_USER_FORBIDDEN = "-202";
        /**
         * 用户已经存在
         */
        public static final String FAIL_ALREADY_REGISTER = "-203";
        /**
         * 重复绑定
         */
        public static final String FAIL_DUP_BIND = "-204";
        /**
         * 密码错误
         */
        public static final String FAIL_PWD_ERROR = "-205";

        /**
         * 已绑定邮箱或手机
         */
        public static final String FAIL_ALREADY_BIND = "-206";

        /**
         * 验证令牌失败
         */
        public static final String FAIL_TOKEN_VERIFY = "-207";

        /**
         * 二次输入密码不一致
         */
        public static final String FAIL_TWO_PWD_DIFF = "-208";

        /**
         * 邮箱没有验证
         */
        public static final String FAIL_NOT_SET_MAIL = "-209";

        /**
         * id_token verify failed
         */
        public static final String FAIL_ID_TOKEN_VERIFY = "-214";


        /**
         * auth_token verify failed
         */
        public static final String FAIL_AUTH_TOKEN_VERIFY = "-212";


        /**
         * 无法解绑
         */
        public static final String FAIL_THIRD_PARTY_BIND = "-213";

        /**
         * 删除帐号失败
         */
        public static final String FAIL_DELETE_ACCOUNT = "-215";

        /**
         * 无法重设密码，原因：已经设置过密码
         */
        public static final String FAIL_RESET_PWD = "-227";
        /**
         * 无法重设密码，原因：用户还没有设置过密码
         */
        public static final String FAIL_NEED_CHECK_PWD = "-228";

        /**
         * 用户已删除
         */
        public static final String FAIL_USER_DELETED = "-230";

        /**
         * 参数错误
         */
        public static final String FAIL_PARAM_ERROR = "400";

        /**
         * 授权验证失败
         */
        public static final String FAIL_AUTH_ERROR = "401";


        /**
         * 授权限权失败
         */
        public static final String FAIL_GRANT_ERROR = "403";


        /**
         * 方法不存在
         */
        public static final String FAIL_METHOD_NOT_EXIST = "-301";

        /**
         * 后端返回数据异常
         */
        public static final String FAIL_BACKEND_DATA_ERROR = "-302";

        /**
         * 验证码错误
         */
        public static final String FAIL_VERIFY_CODE_ERROR = "-303";

        /**
         * 短信发送过于频繁
         */
        public static final String FAIL_SEND_SMS = "-304";


        /**
         * 验证码获取间隔过短
         */
        public static final String FAIL_VERIFY_CODE_LIMIT = "-305";

        /**
         * redis 错误
         */
        public static final String FAIL_REDIS_ERROR = "-306";
    }


    /**
     * LoginLogic turns these into the type form field with String.valueOf, so EMAIL_PWD becomes
     * "4". Each value has to stay distinct, because that single field carries the credential kind
     * of a login request.
     */
    public static class TYPE {
        /**
         * 手机+验证码登录
         */
        public static final int PHONE_VERIFY = 1;
        /**
         * 手机+密码登录
         */
        public static final int PHONE_PWD = 2;
        /**
         * 邮箱+验证码登录
         */
        public static final int EMAIL_VERIFY = 3;
        /**
         * 邮箱+密码登录
         */
        public static final int EMAIL_PWD = 4;

        /**
         * 第三方推测登录
         */
        public static final int AUTH_AUTO = 14;

        /**
         * The third-party values run from 5 to 13 and continue from 15 to 17. AUTH_AUTO takes 14
         * and is declared above them, out of order. Only the values matter, not where they are
         * declared.
         */
        public static final int AUTH_QQ = 5;
        public static final int AUTH_WEIBO = 6;
        public static final int AUTH_WECHAT = 7;
        public static final int AUTH_WECHAT_SERVER = 8;
        public static final int AUTH_DING_TALK = 9;
        public static final int AUTH_GOOGLE = 10;
        public static final int AUTH_FACEBOOK = 11;
        public static final int AUTH_TWITTER = 12;
        public static final int AUTH_APPLE = 13;
        public static final int ID_TOKEN = 15;
        public static final int OLD_TOKEN = 16;
        public static final int STATE = 17;
    }

    /**
     * Keys are the exact APP_NAME strings, matched case-sensitively by HashMap lookup.
     */
    public static class AppNameMap {
        public final static String APP_NAME_IdPhoto = "photo-maker android all";

        public final static String APP_NAME_BackgroundEraser = "background-eraser android all";

        public final static String APP_NAME_ApowerMirror = "apowermirror android all";

        public final static String APP_NAME_LightMV = "lightmv android all";

        public final static String APP_NAME_PdfConverter = "pdf-converter android all";


        /**
         * App ids are strings, so they go into form parameters without conversion.
         */
        public final static String APP_ID_IdPhoto = "324";

        public final static String APP_ID_BackgroundEraser = "58";

        public final static String APP_ID_ApowerMirror = "57";

        public final static String APP_ID_LightMV = "61";

        public final static String APP_ID_PdfConverter = "63";


        /**
         * Every brand id has the same value, so all registered apps report one brand while their
         * app ids differ.
         */
        public final static String BRAND_ID_IdPhoto = "29";

        public final static String BRAND_ID_BackgroundEraser = "29";

        public final static String BRAND_ID_ApowerMirror = "29";

        public final static String BRAND_ID_LightMV = "29";

        public final static String BRAND_ID_PdfConverter = "29";


        /**
         * Filled only in the static block below and only read afterwards by the getters; it is a
         * plain unsynchronized HashMap.
         */
        private static Map<String, AccountIdBean> mIdBeanMap;

        static {
            // The map must exist before the addMapping calls below, or the first put would throw
            // NullPointerException.
            mIdBeanMap = new HashMap<>();
            addMapping(APP_NAME_ApowerMirror, new AccountIdBean(APP_NAME_ApowerMirror, APP_ID_ApowerMirror, BRAND_ID_ApowerMirror));
            addMapping(APP_NAME_LightMV, new AccountIdBean(APP_NAME_LightMV, APP_ID_LightMV, BRAND_ID_LightMV));
            addMapping(APP_NAME_PdfConverter, new AccountIdBean(APP_NAME_PdfConverter, APP_ID_PdfConverter, BRAND_ID_PdfConverter));
            addMapping(APP_NAME_BackgroundEraser, new AccountIdBean(APP_NAME_BackgroundEraser, APP_ID_BackgroundEraser, BRAND_ID_BackgroundEraser));
            addMapping(APP_NAME_IdPhoto, new AccountIdBean(APP_NAME_IdPhoto, APP_ID_IdPhoto, BRAND_ID_IdPhoto));
        }

        /**
         * A second call with the same name replaces the earlier bean, since HashMap.put
         * overwrites.
         */
        private static void addMapping(String app_name, AccountIdBean bean) {
            mIdBeanMap.put(app_name, bean);
        }

        /**
         * Returns null for a name that was never registered. AccountApplication.setAppAccountName
         * stores that result and LoginLogic dereferences it, so the name given there must be one
         * of the five keys above.
         */
        public static AccountIdBean getAccountIdBean(String key) {
            return mIdBeanMap.get(key);
        }

        /**
         * An unknown or null name gives the empty string instead of null, because HashMap.get
         * returns null and the ternary falls back to "". getBrandId below works the same way.
         */
        public static String getAppId(String appName) {
            return mIdBeanMap.get(appName) == null ? "" : mIdBeanMap.get(appName).getAppId();
        }

        public static String getBrandId(String appName) {
            return mIdBeanMap.get(appName) == null ? "" : mIdBeanMap.get(appName).getBrandId();
        }

    }
}
