/*
 * Static wrappers that send AppsFlyer in-app events through the shared AppsFlyerLib instance, each
 * building a fresh map of event values; AppsFlyerHelper calls trackFirstInstallEvent on a first
 * launch.
 */
package com.pelnemex.tracker.appsflyer;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerUtil {

    private static final String TAG = "AppsFlyerUtil";

    /**
     * Sends the custom af_first_install event with an empty value map.
     */
    public static void trackFirstInstallEvent(Context context) {
        HashMap<String, Object> eventValue = new HashMap<>();
        AppsFlyerLib.getInstance().trackEvent(context, "af_first_install", eventValue);
    }

    /**
     * Sends ADD_TO_CART with the product id stored under CONTENT_TYPE, where the two methods below
     * use CONTENT_ID.
     */
    public static void trackPurchasePageEvent(Context context, String productId, String currency) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, productId);
        eventValues.put(AFInAppEventParameterName.CURRENCY, currency);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.ADD_TO_CART, eventValues);
    }

    public static void trackCheckoutEvent(Context context, String productId, String currency, float price) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(AFInAppEventParameterName.CONTENT_ID, productId);
        extras.put(AFInAppEventParameterName.CURRENCY, currency);
        extras.put(AFInAppEventParameterName.PRICE, price);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.INITIATED_CHECKOUT, extras);
    }

    /**
     * Carries the same values as trackCheckoutEvent, except that the float price goes under
     * REVENUE for the PURCHASE event.
     */
    public static void trackPurchaseEvent(Context context, String productId, String currency, float price) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(AFInAppEventParameterName.CONTENT_ID, productId);
        extras.put(AFInAppEventParameterName.CURRENCY, currency);
        extras.put(AFInAppEventParameterName.REVENUE, price);
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, extras);
    }

}
