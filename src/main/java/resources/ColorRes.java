package resources;

import res.R;

/** Colours of the one-key bind page, by the names its configs use. */
public final class ColorRes {
    public static final int privacyLinkColor = R.color.account_link;
}
