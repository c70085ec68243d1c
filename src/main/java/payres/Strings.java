/*
 * Gives the payment module's string resources shorter names. Four are payment method labels, and
 * three are messages for when a payment cannot go ahead: no network, no Google Play, or no WeChat.
 */
package payres;

import com.pelnemex.payment.R;

/** Strings by the names the pay sheet uses. */
public final class Strings {
    public static final int alipay = R.string.payment_alipay;
    public static final int wechat = R.string.payment_wechat;
    public static final int paypal = R.string.payment_paypal;
    public static final int google_pay = R.string.payment_google_pay;
    public static final int network_unavailable = R.string.payment_network_unavailable;
    public static final int google_play_unavailable = R.string.payment_google_play_unavailable;
    public static final int wechat_not_installed = R.string.payment_wechat_not_installed;
}
