package app.res;

import res.R;

/** Texts the login helpers use, by their names. */
public final class StringRes {
    public static final int login = R.string.account_login;
    public static final int toastError = R.string.account_login_error;
}
