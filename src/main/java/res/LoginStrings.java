package res;

/** Messages of the sign-in providers, by the names the login managers use. */
public final class LoginStrings {
    public static final int dingTalkNotInstalled = R.string.account_dingtalk_not_installed;
    public static final int googleLoginUnavailable = R.string.account_google_login_unavailable;
}
