/*
 * Reports whether the WeChat client is installed by asking PayUtil about the package name
 * com.tencent.mm.
 */
package com.pelnemex.auth.util;

import android.content.Context;

import com.pelnemex.payment.util.PayUtil;

public class AuthUtil {
    public static boolean isWeChatInstalled(Context context) {
        return PayUtil.isAppInstalled(context, "com.tencent.mm");
    }
}
