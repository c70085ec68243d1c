/* Stand-in for DingTalk's share SDK (ddsharemodule), which no registry serves: a request to the DingTalk app. */
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
    public abstract int getSupportVersion();
}
