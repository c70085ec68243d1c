package res;

/** Texts of the account screens and their messages, by the names the code uses. */
public final class StringRes {
    public static final int sessionExpired = R.string.account_session_expired;
    public static final int wechatNotInstalled = R.string.account_wechat_not_installed;
    public static final int networkUnavailable = R.string.account_network_unavailable;
    public static final int serverError = R.string.account_server_error;
    public static final int requestFailed = R.string.account_request_failed;
    public static final int requestParamError = R.string.account_request_param_error;
    public static final int loginError = R.string.account_login_error;
    public static final int registerError = R.string.account_register_error;
    public static final int bindError = R.string.account_bind_error;
    public static final int errorStatus11000 = R.string.account_error_11000;
    public static final int errorStatus11001 = R.string.account_error_11001;
    public static final int errorStatus11020 = R.string.account_error_11020;
    public static final int errorStatus11040 = R.string.account_error_11040;
    public static final int errorStatus11050 = R.string.account_error_11050;
    public static final int errorStatus11060 = R.string.account_error_11060;
    public static final int errorStatus11060Email = R.string.account_error_11060_email;
    public static final int errorStatus11070 = R.string.account_error_11070;
    public static final int errorStatus11080 = R.string.account_error_11080;
    public static final int errorStatus11080Login = R.string.account_error_11080_login;
    public static final int errorStatus11080ResetPwd = R.string.account_error_11080_reset_pwd;
    public static final int errorStatus11081 = R.string.account_error_11081;
    public static final int errorStatus11100 = R.string.account_error_11100;
    public static final int errorStatus11213 = R.string.account_error_11213;
    public static final int errorStatus11214 = R.string.account_error_11214;
    public static final int account_login_last_time = R.string.account_login_last_time;
    public static final int account_for_landscape = R.string.brandName;
    public static final int other_account_for_landscape = R.string.otherLogin;
    public static final int shareTheGiftCodeToFriendsLanscape = R.string.quickLogin;
    public static final int auth_agreement_for_landscape = R.string.privacyStartText;
    public static final int second_agreement_for_landscape = R.string.privacyEndText;
    public static final int privacy_prefix_for_landscape = R.string.privacyIntro;
    public static final int privacy_conjunction_for_landscape = R.string.privacyLink;
}
