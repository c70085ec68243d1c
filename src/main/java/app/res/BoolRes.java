package app.res;

import res.R;

/** Flags from resources, by the names the login helpers use. */
public final class BoolRes {
    public static final int tablet = R.bool.account_is_tablet;
}
