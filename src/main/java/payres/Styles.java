package payres;

import com.pelnemex.payment.R;

/** The pay sheet's dialog theme and window animation. */
public final class Styles {
    public static final int bottom_sheet_dialog_theme = R.style.PaymentBottomSheetDialog;
    public static final int bottom_sheet_animation = R.style.PaymentSheetAnimation;
}
