/*
 * Carries a user account record that Gson fills from JSON, each field bound by @SerializedName to
 * a snake_case key, and that can go through Java serialization because it implements Serializable.
 * Getters and setters read and write the fields directly, hasPassword turns the integer flag into
 * a boolean, and toString renders all thirteen fields for logging.
 */
package com.dratalor.commondata.bean;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class BaseUser implements Serializable {
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("country_code")
    private String country_code;
    @SerializedName("telephone")
    private String telephone;
    @SerializedName("email")
    private String email;
    @SerializedName("language")
    private String language;
    /**
     * If these numeric keys are absent from the JSON, Gson leaves the primitives at 0, just as
     * absent string keys stay null.
     */
    @SerializedName("created_at")
    private long created_at;
    @SerializedName("last_login_time")
    private long last_login_time;
    /**
     * Stored as an int flag rather than a boolean, so the raw value survives round trips;
     * hasPassword interprets it.
     */
    @SerializedName("has_password")
    private int has_password;
    @SerializedName("status")
    private int status;
    @SerializedName("user_id")
    private String user_id;
    @SerializedName("device_id")
    private String device_id;
    @SerializedName("oauth_id")
    private String oauth_id;

    /**
     * The fields from nickname through language are wrapped in single quotes, while the ids and
     * numbers are printed bare, so a null id shows as null with no quotes.
     */
    @Override
    public String toString() {
        return "BaseUser{" +
                "nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", country_code='" + country_code + '\'' +
                ", telephone='" + telephone + '\'' +
                ", email='" + email + '\'' +
                ", language='" + language + '\'' +
                ", created_at=" + created_at +
                ", last_login_time=" + last_login_time +
                ", has_password=" + has_password +
                ", status=" + status +
                ", user_id=" + user_id +
                ", device_id=" + device_id +
                ", oauth_id=" + oauth_id
                + '}';
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCountry_code() {
        return country_code;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getEmail() {
        return email;
    }

    public int getHas_password() {
        return has_password;
    }

    public String getLanguage() {
        return language;
    }

    public long getLast_login_time() {
        return last_login_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOauth_id() {
        return oauth_id;
    }

    public int getStatus() {
        return status;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUser_id() {
        return user_id;
    }


    /**
     * Only the exact value 1 counts as having a password, so 0, a missing key (left at 0), 2 or -1
     * all give false.
     */
    public boolean hasPassword() {
        return has_password == 1;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The raw int is stored without checks, so any value other than 1 makes hasPassword return
     * false.
     */
    public void setHas_password(int has_password) {
        this.has_password = has_password;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLast_login_time(long last_login_time) {
        this.last_login_time = last_login_time;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOauth_id(String oauth_id) {
        this.oauth_id = oauth_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

}
