package com.pelnemex.auth.util;

import android.content.Context;

import com.pelnemex.common.GooglePlayUtil;

/**
 * Checks by package name whether the WeChat client is installed.
 */
public class AuthUtil {
    public static boolean isWeChatInstalled(Context context) {
        return GooglePlayUtil.isAppInstalled(context, "com.tencent.mm");
    }
}
