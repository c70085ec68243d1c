package com.pelnemex.account.logic;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.FormBody;

public class ChangePwdLogic {

    /**
     * 重置密码
     * */
    public static void changePassword(String userId, String token, String pwd, String pwdConfirm, Callback callback) {
        // userId goes into the path unescaped, so it must not contain "/" or other reserved URL
        // characters.
        String url = AccountConfig.getAccountUrl("/api/users/"+userId+"/password");
        // PUT with a form body. pwd and pwdConfirm are sent as given, with no local check that they
        // match.
        OtherRequestBuilder builder = OkHttpUtils.put().url(url);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("password", pwd);
        formBuilder.add("password_confirm", pwdConfirm);
        builder.addHeader("Authorization",AccountConfig.addBearer(token));
        builder.requestBody(formBuilder.build()).build().enqueue(callback);
    }
}
