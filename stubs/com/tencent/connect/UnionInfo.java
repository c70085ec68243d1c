/*
 * Stand-in for the Tencent (QQ) open SDK's UnionInfo. The union id comes from QQ's server, which this
 * machine cannot reach, so the request fails as the SDK's does without a network.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        listener.onError(new UiError(-1, "the QQ server cannot be reached", null));
    }
}
