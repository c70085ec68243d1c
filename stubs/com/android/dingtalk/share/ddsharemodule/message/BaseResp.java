/* Stand-in for DingTalk's share SDK: the DingTalk app's answer to a request. */
package com.android.dingtalk.share.ddsharemodule.message;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int mErrCode;
    public String mErrStr;
}
