/* Stand-in for the Tencent (QQ) open SDK's QQToken: the app id and the user's token and open id. */
package com.tencent.connect.auth;

public class QQToken {
    public final String appId;
    public String accessToken;
    public String openId;
    public long expiresAt;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
