/*
 * Static checks of the device's payment environment, plus a builder for custom payment parameters.
 * An app counts as installed either when an activity resolves for a URI scheme or when a scan of
 * the installed package list finds an exact package name; the three named-app checks delegate to
 * that scan. isOversea inverts LocalEnvUtil.isCN, and buildCustomJson pairs the user id with a
 * hashed id that is new on each call.
 */
package com.pelnemex.payment.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.LocalEnvUtil;
import com.pelnemex.common.safe.MD5;

import java.util.List;

import org.json.JSONObject;

public class PayUtil {

    /**
     * support or not   true --yes ,false -- no
     */
    public static boolean isAliPayInstalled(Context context) {
        // The app counts as present only if some activity can handle this scheme URI; no package
        // name is looked up.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    public static boolean isWeChatInstalled(Context context) {
        return isAppInstalled(context, "com.tencent.mm");
    }

    public static boolean isGoogleServicesInstalled(Context context) {
        return isAppInstalled(context, "com.google.android.gms");
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // The scan is linear and skips null entries, so a null or empty list gives false.
        List<PackageInfo> infoList = pm.getInstalledPackages(0);
        if (infoList != null) {
            for (PackageInfo info : infoList) {
                if (info != null) {
                    if (packageName.equals(info.packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是否是外国
     */
    public static boolean isOversea() {
        return !LocalEnvUtil.isCN();
    }


    /**
     * 构建自定义参数
     */
    public static JSONObject buildCustomJson(Context context, String userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Appending the current millisecond time makes uni_id differ between calls on the same
            // device; if building the id throws, an empty object is returned.
            String uniIdRaw = DeviceUtil.getDeviceSerial(context) + System.currentTimeMillis();
            String uniId = MD5.getMD5(uniIdRaw);
            jsonObject.put("user_id", userId);
            jsonObject.put("uni_id", uniId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
