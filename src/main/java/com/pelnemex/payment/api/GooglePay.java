/*
 * Hands a token and SKU, gathered by a chaining PayBuilder, to a new GooglePayLogic for the given
 * Activity; it shows no dialog and keeps no state besides the builder.
 */
package com.pelnemex.payment.api;

import android.app.Activity;

import com.pelnemex.payment.logic.GooglePayLogic;

public class GooglePay {
    private PayBuilder builder;

    private GooglePay(PayBuilder builder) {
        this.builder = builder;
    }

    /**
     * Token and sku are read at call time, so builder changes made after build still apply.
     */
    public void pay(Activity activity) {
        (new GooglePayLogic(activity)).pay(builder.getToken(), builder.getSku());
    }

    public static class PayBuilder {
        public String token;
        public String sku;

        public GooglePay build() {
            return new GooglePay(this);
        }

        public String getToken() {
            return token;
        }

        public PayBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public String getSku() {
            return sku;
        }

        public PayBuilder setSku(String sku) {
            this.sku = sku;
            return this;
        }
    }
}
