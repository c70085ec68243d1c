package resources;

import res.R;

/** Texts of the one-key bind page, by the names its configs use. */
public final class StringRes {
    public static final int bindTitle = R.string.account_onekey_bind_title;
    public static final int bindSubtitle = R.string.account_onekey_bind_subtitle;
    public static final int bindButtonText = R.string.account_onekey_bind_button;
    public static final int replaceBind = R.string.account_onekey_replace_bind;
    public static final int privacyText = R.string.account_onekey_privacy;
}
