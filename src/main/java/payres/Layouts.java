package payres;

import com.pelnemex.payment.R;

/** The pay sheet's layout. */
public final class Layouts {
    public static final int payment_sheet = R.layout.payment_sheet;
}
