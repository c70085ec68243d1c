/*
 * Stand-in for the Tencent (QQ) open SDK's Tencent: it keeps the user's token and open id. Logging in
 * needs the QQ app: here that app's signed-in user is what account is set to (none: QQ is not
 * installed, and a login fails as the SDK's does without it). A login answers as the QQ app does once
 * the user agrees, with a token and an open id for that user; unionIdFor tells the union id they stand
 * for, as QQ's server tells the app's server.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Tencent {
    /** The QQ user signed in to the QQ app on this device, or null for none. */
    public static volatile String account;
    /** token -> {open id, union id} of the tokens given out. */
    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /** The union id of the user a token and open id stand for, or null when they are not ones QQ gave out together. */
    public static String unionIdFor(String accessToken, String openId) {
        String[] ids = accessToken == null ? null : tokens.get(accessToken);
        return ids != null && ids[0].equals(openId) ? ids[1] : null;
    }

    public static Tencent createInstance(String appId, Context context, String authority) {
        return new Tencent(appId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.accessToken != null && token.openId != null && System.currentTimeMillis() < token.expiresAt;
    }

    public String getAccessToken() {
        return token.accessToken;
    }

    public String getOpenId() {
        return token.openId;
    }

    public int login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        String user = account;
        if (user == null) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return -1;
        }
        // the open id is the user's id in this app, the union id the same user across the maker's apps
        String accessToken = UUID.randomUUID().toString();
        String openId = UUID.nameUUIDFromBytes((token.appId + ":" + user).getBytes()).toString();
        tokens.put(accessToken, new String[]{openId, "union-" + user});
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("access_token", accessToken)
                    .put("expires_in", "7776000").put("openid", openId));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
