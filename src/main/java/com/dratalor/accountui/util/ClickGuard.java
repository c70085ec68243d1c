package com.dratalor.accountui.util;

import android.content.Context;

import com.pelnemex.common.util.ToastUtil;

import eb.StringRes;

public class ClickGuard {
    /**
     * Shared by both checks, so a click accepted through one method also starts the window for the
     * other.
     */
    private static long lastClickTime;

    public static boolean isRepeatedClick() {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime <= 500) {
            return true;
        } else {
            lastClickTime = currentClickTime;
            return false;
        }
    }

    /**
     * 防止重复点击
     *
     * @param context used to show the toast
     * @param agreed  when false, a toast is shown and the click is treated as blocked
     * @return true if the click should be ignored
     */
    public static boolean checkRepeatClick(Context context, boolean agreed) {
        long currentClickTime = System.currentTimeMillis();
        boolean isRepeatClick = currentClickTime - lastClickTime <= 1000;
        // Updated even on a repeated or blocked click, so rapid tapping keeps pushing the 1000 ms
        // window forward; isRepeatedClick updates only on an accepted click.
        lastClickTime = currentClickTime;

        if (!agreed) {
            ToastUtil.showSafe(context, context.getString(StringRes.blocked_click_tip));
            return true;
        }
        return isRepeatClick;
    }

}
