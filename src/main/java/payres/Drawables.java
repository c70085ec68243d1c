/*
 * Gives the payment module's icon resources short names, one for each of the four payment methods
 * the pay sheet can show.
 */
package payres;

import com.pelnemex.payment.R;

/** The pay sheet's icons. */
public final class Drawables {
    public static final int ic_alipay = R.drawable.payment_ic_alipay;
    public static final int ic_wechat = R.drawable.payment_ic_wechat;
    public static final int ic_paypal = R.drawable.payment_ic_paypal;
    public static final int ic_google_pay = R.drawable.payment_ic_google_pay;
}
