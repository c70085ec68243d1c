/*
 * Collects domestic payment parameters in a serializable PayBuilder, and build wraps them in a
 * ChinaPay that opens one of two payment UIs. pay shows a PayBottomDialog and payWithBottomSheet
 * shows a PayBottomDialogFragment; each is marked non-oversea and handed the same builder. Each UI
 * object is created on first use and kept in a field, so repeat calls and the dismiss methods act
 * on that same instance. The dismiss listener is stored by setOnDismissListener and handed only to
 * the bottom sheet, when it is shown.
 */
package com.pelnemex.payment.api;

import androidx.fragment.app.FragmentManager;

import com.pelnemex.payment.ui.dialog.PayBottomDialog;
import com.pelnemex.payment.ui.dialog.PayBottomDialogFragment;

import java.io.Serializable;

public class ChinaPay {
    /**
     * This is the builder object build was called on, kept by reference and not copied. Setter
     * calls made on it after build change what the next pay or payWithBottomSheet hands over.
     */
    private PayBuilder builder;
    /**
     * Stays null until the first pay call, which is what lets dismissDialog do nothing before
     * then.
     */
    private PayBottomDialog mPayBottomDialog = null;
    private PayBottomDialogFragment mPayBottomDialogFragment = null;
    /**
     * Only the bottom-sheet path passes this on; pay never gives it to PayBottomDialog.
     */
    private PayBottomDialogFragment.OnDialogDismissListener mDismissListener;

    /**
     * Private, so instances come only from PayBuilder.build.
     */
    private ChinaPay(PayBuilder builder) {
        this.builder = builder;
    }

    public void pay(FragmentManager fragmentManager) {
        if (mPayBottomDialog == null) {
            mPayBottomDialog = new PayBottomDialog();
        }
        // Skipping show while the dialog is added keeps a repeated tap from adding the same
        // fragment a second time; showNow adds it at once, so the next tap already sees it.
        if (!mPayBottomDialog.isAdded()) {
            mPayBottomDialog.setOversea(false);
            mPayBottomDialog.setChinaPayBuilder(builder);
            mPayBottomDialog.showNow(fragmentManager, "PayBottomDialog");
        }
    }

    public void payWithBottomSheet(FragmentManager fragmentManager) {
        if (mPayBottomDialogFragment == null) {
            mPayBottomDialogFragment = new PayBottomDialogFragment();
        }
        if (!mPayBottomDialogFragment.isAdded()) {
            mPayBottomDialogFragment.setOversea(false);
            mPayBottomDialogFragment.setChinaPayBuilder(builder);
            // The listener is read at show time, so setOnDismissListener must be called before
            // payWithBottomSheet. A later call only applies on the next payWithBottomSheet.
            mPayBottomDialogFragment.setOnDialogDismissListener(mDismissListener);
            mPayBottomDialogFragment.showNow(fragmentManager, "PayBottomDialog");
        }
    }

    public ChinaPay setOnDismissListener(PayBottomDialogFragment.OnDialogDismissListener mDismissListener) {
        this.mDismissListener = mDismissListener;
        return this;
    }

    public void dismissDialog() {
        if (mPayBottomDialog != null) mPayBottomDialog.dismiss();
    }

    public void dismissBottomSheet() {
        if (mPayBottomDialogFragment != null) mPayBottomDialogFragment.dismiss();
    }

    /**
     * Public fields with chained setters that each return this. build may be called more than
     * once, and every ChinaPay made this way shares this one builder.
     */
    public static class PayBuilder implements Serializable {
        public String token;
        public String productJson;
        public String paymentAccount;
        public String showPrice;
        public String appId;
        public boolean subscription;

        public ChinaPay build() {
            return new ChinaPay(this);
        }

        public String getToken() {
            return token;
        }

        public PayBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public String getProductJson() {
            return productJson;
        }

        /**
         * Writes productJson, the same field setProductJson sets, so whichever is called last
         * wins. For example, id p1 gives {"product":[{"product_id":"p1","quantity":1}]}, always a
         * single item with quantity 1.
         */
        public PayBuilder setProductId(String productId) {
            this.productJson = String.format("{\"product\":[{\"product_id\":\"%s\",\"quantity\":1}]}", productId);
            return this;
        }

        public PayBuilder setProductJson(String productJson) {
            this.productJson = productJson;
            return this;
        }

        public String getPaymentAccount() {
            return paymentAccount;
        }

        public PayBuilder setPaymentAccount(String paymentAccount) {
            this.paymentAccount = paymentAccount;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public PayBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public String getShowPrice() {
            return showPrice;
        }

        public PayBuilder setShowPrice(String showPrice) {
            this.showPrice = showPrice;
            return this;
        }

        public boolean isSubscription() {
            return subscription;
        }

        public PayBuilder setSubscription(boolean subscription) {
            this.subscription = subscription;
            return this;
        }
    }
}
