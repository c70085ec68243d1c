/*
 * Gives the pay sheet's view ids the names its code uses: a price line, two option rows each with
 * its own icon and title, a note and a divider.
 */
package payres;

import com.pelnemex.payment.R;

/** The pay sheet's views. */
public final class ViewIds {
    public static final int price_text = R.id.price_text;
    public static final int option_one_layout = R.id.option_one_layout;
    public static final int option_two_layout = R.id.option_two_layout;
    public static final int option_one_icon = R.id.option_one_icon;
    public static final int option_two_icon = R.id.option_two_icon;
    public static final int option_one_title = R.id.option_one_title;
    public static final int option_two_title = R.id.option_two_title;
    public static final int note_text = R.id.note_text;
    public static final int divider = R.id.divider;
}
