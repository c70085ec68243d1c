package base;

import res.R;

/** Texts of the account screens' hint dialogs. */
public final class StringRes {
    public static final int toastMessage = R.string.account_bind_error;
}
