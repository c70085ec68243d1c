package com.dratalor.commondata.bean;

import com.google.gson.annotations.SerializedName;

/** The logged-in user as the account server returns it: the user and the session's token. */
public class BaseUserInfo extends BaseUser {
    @SerializedName("api_token")
    private String api_token;

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }
}
