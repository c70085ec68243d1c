package eb;

import res.R;

/** Texts of the click guard. */
public final class StringRes {
    public static final int blocked_click_tip = R.string.account_privacy_toast;
}
