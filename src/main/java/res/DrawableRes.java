package res;

/** Images of the one-key login page in landscape, by the names its config uses. */
public final class DrawableRes {
    public static final int default_logo_expired = R.drawable.logo_png;
    public static final int dialog_button_bg = R.drawable.shape_one_key_button_bg;
    public static final int dialog_button_bg_nofill = R.drawable.oval_clickable;
    public static final int switch_open = R.drawable.checked_icon;
    public static final int switch_close = R.drawable.unchecked_icon;
}
