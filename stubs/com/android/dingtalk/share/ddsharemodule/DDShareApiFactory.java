/*
 * Stand-in for DingTalk's share SDK: the API it makes looks for the DingTalk app among the installed
 * packages and hands requests to it.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public class DDShareApiFactory {
    private static final String DINGTALK = "com.alibaba.android.rimet";

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            private PackageInfo app() {
                try {
                    return context.getPackageManager().getPackageInfo(DINGTALK, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isDDAppInstalled() {
                return app() != null;
            }

            @Override
            public int getDDSupportAPI() {
                PackageInfo info = app();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(DINGTALK);
                if (intent == null) return false;
                intent.putExtra("appId", appId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
