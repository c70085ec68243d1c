/*
 * Sends click, cart, checkout and purchase events to Firebase Analytics through one lazily created
 * instance, and reads a Firebase Dynamic Link from an Activity's intent. The first getInstance
 * call builds the instance, and its constructor gets the FirebaseAnalytics client from
 * TrackerApplication's context, so that context must already be set by then. Each event method
 * first checks isClose and returns early when it is set. Otherwise it fills a fresh Bundle and
 * logs it under an event name.
 */
package com.pelnemex.tracker.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnemex.common.date.DateShowUtil;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.tracker.TrackerApplication;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseManager {

    private String TAG = "FirebaseManager";

    /**
     * Set only in initData; if isClose had been true at construction, it would stay null.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * A private flag that starts as false and is never assigned anywhere else in this class, so
     * every method goes past its check.
     */
    private boolean isClose = false;


    private FirebaseManager() {
        initData();
    }

    public static FirebaseManager getInstance() {
        return FirebaseManager.Instance.INSTANCE;
    }

    /**
     * The holder class delays construction, and so the TrackerApplication context lookup, until
     * the first getInstance call.
     */
    private static class Instance {

        public static final FirebaseManager INSTANCE = new FirebaseManager();

    }

    private void initData() {

        if (isClose) {
            return;
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(TrackerApplication.getContext());
    }

    /**
     * 点击事件
     *
     * @param key   自定义
     * @param value 自定义
     */
    public void clickEvent(String key, String value) {
        if (isClose) {
            return;
        }

        // The current time is formatted by DateShowUtil and sent as a string, along with the
        // caller's free-form key and value.
        String clickTime = DateShowUtil.formatMillisecond(System.currentTimeMillis());

        Bundle bundle = new Bundle();
        bundle.putString("click_time", clickTime);
        bundle.putString("key", key);
        bundle.putString("value", value);

        firebaseAnalytics.logEvent("click_event", bundle);
    }

    /**
     * 添加到购物车
     *
     * @param item_id       商品ID
     * @param item_name     商品名称
     * @param item_category 商品类别
     * @param quantity      数量
     * @param value         商品价格
     * @param currency      货币符号
     */
    public void addToCart(String item_id, String item_name, String item_category, int quantity, double value, String currency) {
        if (isClose) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("item_id", item_id);
        bundle.putString("item_name", item_name);
        bundle.putString("item_category", item_category);
        bundle.putInt("quantity", quantity);
        // The same amount goes under both "price" and "value", and quantity is not multiplied in:
        // quantity 3 with value 1.99 logs 1.99 under each key.
        bundle.putDouble("price", value);

        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }


    /**
     * 转化漏斗
     *
     * @param transaction_id   交易id
     * @param payment_platform 支付平台
     * @param item_id          内购项目id
     * @param item_name        内购项目名称
     * @param value            商品价格
     * @param currency         货币符号
     */
    public void beginCheckout(String transaction_id, String item_id, String item_name, String payment_platform, double value, String currency) {
        // The argument order is transaction_id, item_id, item_name, payment_platform, which is not
        // the order of the doc comment above, so callers must follow the signature.
        if (isClose) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transaction_id);
        bundle.putString("payment_platform", payment_platform);

        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        bundle.putString("item_id", item_id);
        bundle.putString("item_name", item_name);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }

    /**
     * 成交事件
     *
     * @param transaction_id 事务id
     * @param value          价格
     * @param currency       货币符号
     */
    public void ecommercePurchase(String transaction_id, double value, String currency) {
        // Logs only the transaction id, the amount and the currency, with no item data.
        if (isClose) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transaction_id);

        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

    }

    public void getDynamicLink(Activity activity) {
        if (isClose) {
            return;
        }

        FirebaseAnalytics.getInstance(activity.getApplicationContext());

        // Because the listeners are registered with the activity, Play services removes them when
        // that activity stops, so a result that arrives later is not delivered.
        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity,
                        new OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // Get deep link from result (may be null if no link is found)
                                Uri deepLink = null;
                                // The data is null when the intent carries no dynamic link; in
                                // that case only the null deep link is logged below.
                                if (pendingDynamicLinkData != null) {
                                    deepLink = pendingDynamicLinkData.getLink();
                                    // Reads the "activity" query parameter of the link and logs
                                    // it.
                                    String q = deepLink.getQueryParameter("activity");
                                    Logger.w(TAG, "getDynamicLink:getQueryParameter: " + q);

                                    if (q != null && !q.isEmpty()) {
                                    }

                                }
                                Logger.w(TAG, "getDynamicLink:onSuccess: " + deepLink);
                            }
                        })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are only logged; the activity's own flow goes on.
                        Logger.e(e, TAG + " " + "getDynamicLink:onFailure");
                    }
                });
    }

    private void jumpToActivity(Activity activity, String q) {
        try {
            Class<?> activityClass = Class.forName(q);
            Intent intent = new Intent(activity, activityClass);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
