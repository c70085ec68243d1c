/*
 * Does for overseas payments what ChinaPay does for domestic ones. A serializable PayBuilder holds
 * a Google Play SKU, a PayPal price, SKU and name, a currency and a display price, and build wraps
 * it in an OverseaPay. pay shows a PayBottomDialog and payWithBottomSheet a
 * PayBottomDialogFragment, each flagged oversea and given this builder. Both UI objects are made
 * on first use and kept, so repeat calls reuse them and the dismiss methods reach them. The
 * dismiss listener goes only to the bottom sheet, at show time.
 */
package com.pelnemex.payment.api;

import androidx.fragment.app.FragmentManager;

import com.pelnemex.payment.ui.dialog.PayBottomDialog;
import com.pelnemex.payment.ui.dialog.PayBottomDialogFragment;

import java.io.Serializable;

public class OverseaPay {
    /**
     * This is the builder build was called on, kept by reference, so later setter calls on it
     * change what the next showing passes.
     */
    private PayBuilder builder;
    /**
     * Null until pay first runs; dismissDialog relies on that to do nothing earlier.
     */
    private PayBottomDialog mPayBottomDialog = null;
    private PayBottomDialogFragment mPayBottomDialogFragment = null;
    /**
     * Passed to the bottom sheet only; PayBottomDialog never receives it.
     */
    private PayBottomDialogFragment.OnDialogDismissListener mDismissListener;

    /**
     * Private, so an OverseaPay can only come from PayBuilder.build.
     */
    private OverseaPay(PayBuilder builder) {
        this.builder = builder;
    }

    public void pay(FragmentManager fragmentManager) {
        if (mPayBottomDialog == null) {
            mPayBottomDialog = new PayBottomDialog();
        }
        // Skipping show while the dialog is added keeps a repeated tap from adding the same
        // fragment a second time; showNow adds it at once, so the next tap already sees it.
        if (!mPayBottomDialog.isAdded()) {
            // setOversea(true) is what separates this path from ChinaPay.pay, which sets false and
            // passes its own builder type.
            mPayBottomDialog.setOversea(true);
            mPayBottomDialog.setOverseaPayBuilder(builder);
            mPayBottomDialog.showNow(fragmentManager, "PayBottomDialog");
        }
    }

    /**
     * If setOnDismissListener was never called, null is handed over as the listener.
     */
    public void payWithBottomSheet(FragmentManager fragmentManager) {
        if (mPayBottomDialogFragment == null) {
            mPayBottomDialogFragment = new PayBottomDialogFragment();
        }
        if (!mPayBottomDialogFragment.isAdded()) {
            mPayBottomDialogFragment.setOversea(true);
            mPayBottomDialogFragment.setOverseaPayBuilder(builder);
            // The listener is read here, so setOnDismissListener must come before payWithBottomSheet to affect
            // this showing.
            mPayBottomDialogFragment.setOnDialogDismissListener(mDismissListener);
            mPayBottomDialogFragment.showNow(fragmentManager, "PayBottomDialog");
        }
    }

    public OverseaPay setOnDismissListener(PayBottomDialogFragment.OnDialogDismissListener mDismissListener) {
        this.mDismissListener = mDismissListener;
        return this;
    }

    /**
     * Does nothing if pay was never called on this object.
     */
    public void dismissDialog() {
        if (mPayBottomDialog != null) mPayBottomDialog.dismiss();
    }

    /**
     * Does nothing if payWithBottomSheet was never called on this object.
     */
    public void dismissBottomSheet() {
        if (mPayBottomDialogFragment != null) mPayBottomDialogFragment.dismiss();
    }

    /**
     * Public fields with setters that each return this; every OverseaPay built from it shares this
     * same object.
     */
    public static class PayBuilder implements Serializable {
        public String token;
        public String googleSku;
        public String payPalPrice;
        public String payPalSku;
        public String payPalName;
        public String currency;
        public String showPrice;
        public boolean hideGooglePay;

        public OverseaPay build() {
            return new OverseaPay(this);
        }

        public String getToken() {
            return token;
        }

        public PayBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public String getShowPrice() {
            return showPrice;
        }

        public PayBuilder setShowPrice(String showPrice) {
            this.showPrice = showPrice;
            return this;
        }

        public String getGoogleSku() {
            return googleSku;
        }

        public PayBuilder setGoogleSku(String googleSku) {
            this.googleSku = googleSku;
            return this;
        }

        public String getPayPalName() {
            return payPalName;
        }

        public PayBuilder setPayPalName(String payPalName) {
            this.payPalName = payPalName;
            return this;
        }

        public String getPayPalPrice() {
            return payPalPrice;
        }

        public PayBuilder setPayPalPrice(String payPalPrice) {
            this.payPalPrice = payPalPrice;
            return this;
        }

        public String getCurrency() {
            return currency;
        }

        public PayBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public String getPayPalSku() {
            return payPalSku;
        }

        public PayBuilder setPayPalSku(String payPalSku) {
            this.payPalSku = payPalSku;
            return this;
        }

        public boolean isHideGooglePay() {
            return hideGooglePay;
        }

        public PayBuilder setHideGooglePay(boolean hideGooglePay) {
            this.hideGooglePay = hideGooglePay;
            return this;
        }
    }
}
