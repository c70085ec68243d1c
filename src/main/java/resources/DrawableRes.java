/*
 * Gives the one-key bind page's config its images by short names, each field a drawable resource
 * id. Each land field points to the same drawable as its portrait field, so changing either
 * resource changes both orientations.
 */
package resources;

import res.R;

/** Images of the one-key bind page, by the names its configs use. */
public final class DrawableRes {
    public static final int backIcon = R.drawable.account_icon_back;
    public static final int closeIcon = R.drawable.account_icon_close;
    public static final int checkBoxChecked = R.drawable.checked_icon;
    public static final int checkBoxUnchecked = R.drawable.unchecked_icon;
    public static final int loginButtonBackground = R.drawable.shape_one_key_button_bg;
    public static final int landLoginButtonBackground = R.drawable.shape_one_key_button_bg;
    public static final int replaceButtonBackground = R.drawable.oval_clickable;
    public static final int landReplaceButtonBackground = R.drawable.oval_clickable;
}
