/*
 * Static app settings; CHANNEL_NAME is read by PaymentLogic.init, so set it before that call.
 */
package com.pelnemex.lightpdf.utils;

public class Constant {

    public static boolean isDebug = false;
    public static String CHANNEL_NAME = "";

    public static String BUILD_DATE = "";

    public static class LiveEventChannel {
        public static final String KEY_LOGIN = "key_login";
    }

}
