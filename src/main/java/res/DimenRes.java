/*
 * Maps the short names used by the landscape one-key login page's config to the dimension
 * resources that hold its sizes, so the config never spells out the onekey_land_ prefix. Each
 * field holds a resource id, not a size. A caller turns it into pixels through Resources, so a
 * resource value can change per screen configuration without touching this code. Each field points
 * to its own onekey_land_ dimension.
 */
package res;

/** Dimensions of the one-key login page in landscape, by the names its config uses. */
public final class DimenRes {
    /**
     * checkbox_margin_right is a separate resource from checkbox_margin, so the right side can be
     * spaced apart from the rest.
     */
    public static final int checkbox_margin = R.dimen.onekey_land_checkbox_margin;
    public static final int checkbox_margin_right = R.dimen.onekey_land_checkbox_margin_right;
    public static final int checkbox_size = R.dimen.onekey_land_checkbox_size;
    /**
     * The last-time tip has one offset resource for login and one for other, so the two placements
     * can be tuned apart.
     */
    public static final int last_time_tip_offset_login = R.dimen.onekey_land_last_time_tip_offset_login;
    public static final int last_time_tip_offset_other = R.dimen.onekey_land_last_time_tip_offset_other;
    public static final int login_button_height = R.dimen.onekey_land_login_button_height;
    public static final int login_button_margin_top = R.dimen.onekey_land_login_button_margin_top;
    public static final int login_button_width = R.dimen.onekey_land_login_button_width;
    /**
     * logo_* and logo_view_* are separate resources, so the logo and the view named after it each
     * get their own width, height and margins.
     */
    public static final int logo_height = R.dimen.onekey_land_logo_height;
    public static final int logo_margin_top = R.dimen.onekey_land_logo_margin_top;
    public static final int logo_top_extra = R.dimen.onekey_land_logo_top_extra;
    public static final int logo_view_height = R.dimen.onekey_land_logo_view_height;
    public static final int logo_view_margin_left = R.dimen.onekey_land_logo_view_margin_left;
    public static final int logo_view_margin_top = R.dimen.onekey_land_logo_view_margin_top;
    public static final int logo_view_padding_horizontal = R.dimen.onekey_land_logo_view_padding_horizontal;
    public static final int logo_view_padding_vertical = R.dimen.onekey_land_logo_view_padding_vertical;
    public static final int logo_view_width = R.dimen.onekey_land_logo_view_width;
    public static final int logo_width = R.dimen.onekey_land_logo_width;
    public static final int number_margin_top = R.dimen.onekey_land_number_margin_top;
    public static final int number_text_size = R.dimen.onekey_land_number_text_size;
    public static final int other_login_margin_top = R.dimen.onekey_land_other_login_margin_top;
    public static final int other_login_text_size = R.dimen.onekey_land_other_login_text_size;
    public static final int privacy_margin_top = R.dimen.onekey_land_privacy_margin_top;
    public static final int privacy_text_size = R.dimen.onekey_land_privacy_text_size;
    public static final int slogan_margin_top = R.dimen.onekey_land_slogan_margin_top;
    public static final int slogan_text_size = R.dimen.onekey_land_slogan_text_size;
    public static final int spare_margin = R.dimen.onekey_land_spare_margin;
    public static final int spare_offset = R.dimen.onekey_land_spare_offset;
    public static final int title_margin_top = R.dimen.onekey_land_title_margin_top;
    public static final int title_text_size = R.dimen.onekey_land_title_text_size;
    public static final int toast_margin_top = R.dimen.onekey_land_toast_margin_top;
}
