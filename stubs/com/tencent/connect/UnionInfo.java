/*
 * Stand-in for the Tencent (QQ) open SDK's UnionInfo: asks QQ's server (here the Tencent stand-in)
 * for the union id of the token's user.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        String unionId = token == null ? null : Tencent.unionIdFor(token.accessToken, token.openId);
        if (unionId == null) {
            listener.onError(new UiError(100016, "access token is invalid", null));
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("client_id", token.appId).put("openid", token.openId).put("unionid", unionId));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}
