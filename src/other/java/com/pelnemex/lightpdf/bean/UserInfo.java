/*
 * Holds a login response as two token strings, the nested User and the response text itself, and
 * parse2Bean builds it from JSON; getShowName picks a display label from the User.
 */
package com.pelnemex.lightpdf.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String api_token;
    private String identity_token;
    private User userInfo;
    private String original_data;

    /**
     * Fixes the version of the serial form, so copies stored with Java serialization stay readable
     * as long as this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }

    public String getIdentity_token() {
        return identity_token;
    }

    public void setIdentity_token(String identity_token) {
        this.identity_token = identity_token;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public String getOriginal_data() {
        return original_data;
    }

    public void setOriginal_data(String original_data) {
        this.original_data = original_data;
    }

    public static UserInfo parse2Bean(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Every "user": key is renamed to "userInfo":, the field's name, both in the parsed text
            // and in original_data, so original_data always spells the key "userInfo":.
            String alterData = data.replace("\"user\":", "\"userInfo\":");
            // fastjson fills fields by name; a parse error, or a null result that makes the next
            // line throw, ends in the catch and returns null.
            UserInfo userInfo = JSON.parseObject(alterData, UserInfo.class);
            userInfo.setOriginal_data(alterData);
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries email, then telephone, then nickname, and returns the first that is neither null nor
     * empty; with no User, or none of these set, it returns an empty string.
     */
    public String getShowName() {
        String showName = "";
        if (userInfo != null) {
            String email = userInfo.getEmail();
            if (!TextUtils.isEmpty(email)) {
                return email;
            }
            String telephone = userInfo.getTelephone();
            if (!TextUtils.isEmpty(telephone)) {
                return telephone;
            }
            String nickname = userInfo.getNickname();
            if (!TextUtils.isEmpty(nickname)) {
                return nickname;
            }
        }
        return showName;
    }
}
