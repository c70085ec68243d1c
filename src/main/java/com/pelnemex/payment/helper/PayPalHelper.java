package com.pelnemex.payment.helper;

import android.app.Activity;

import com.pelnemex.payment.logic.PayPalPayLogic;

/**
 * PayPal payments for the pay dialogs. No PayPal SDK is here: the payment runs as an order on the
 * app's server and its PayPal page (PayPalPayLogic), which report to the PayPal listener.
 */
public class PayPalHelper {
    private static final PayPalHelper INSTANCE = new PayPalHelper();

    public static PayPalHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Orders one of sku for the user of the api token and opens its PayPal page. The server prices
     * the goods, so name, price and currency are not sent.
     */
    public void doPayPalPay(Activity activity, String token, String name, String price, String currency, String sku) {
        new PayPalPayLogic(activity).pay(sku, 1, null, null, token);
    }
}
