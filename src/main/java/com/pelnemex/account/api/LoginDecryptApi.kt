/*
 * Sends phone and email logins as JSON POSTs. Each of the four public methods chooses captcha or
 * password and calls one of two private senders. A sender builds a map, leaves out null fields,
 * serialises it with toJsonString, and passes the full URL, POST and that JSON to handleRequest.
 * The string handleRequest returns, not the raw JSON, becomes the request body. Calls are
 * enqueued, so the methods return at once, and results reach the given LiveData through
 * BaseApi.LiveDataCallback and handleResponse.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData
import app.headers.RequestHeaders
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import http.HttpClientFactory

class LoginDecryptApi : JsonParamsApi() {

    /**
     * Returns RequestHeaders.addOsInfo applied to the parent's default map.
     */
    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestHeaders.addOsInfo(super.getDefaultParams())
    }

    /**
     * 手机号登录接口
     */
    private fun sendPhoneLogin(
        telephone: String,
        captcha:String?,
        password: String?,
        liveData: MutableLiveData<BaseUserInfo>,
        stateLiveData: MutableLiveData<State>
    ) {
        // Example: loginByPhoneCaptcha with phone 1 and captcha 2 builds {country_code=CN,
        // telephone=1, captcha=2} with no password key.
        val params = mutableMapOf<String, String>()
        params["country_code"] = "CN"
        params["telephone"] = telephone
        (captcha)?.let { params["captcha"] = it }
        (password)?.let { params["password"] = it }
        // The map is serialised first, so handleRequest gets the JSON text rather than the map.
        val paramsJson = toJsonString(params)
        stateLiveData.postValue(State.loading())//加载中
        val path = "/v2/login/mobile"
        val url = getHostUrl() + path
        val encryptParams = handleRequest(url, "POST", paramsJson)
        val postRequest = HttpClientFactory.postString().url(url)
        postRequest.headers(getHeader())
        postRequest.content(encryptParams)
        // The media type string is a valid constant, so toMediaTypeOrNull returns a MediaType here
        // rather than null.
        postRequest.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
        postRequest.build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    stateLiveData,
                    BaseUserInfo::class.java
                ) { response, body -> handleResponse(response, body) })
    }

    /**
     * 邮箱登录接口
     */
    private fun sendEmailLogin(
        email: String,
        captcha: String?,
        password: String?,
        liveData: MutableLiveData<BaseUserInfo>,
        stateLiveData: MutableLiveData<State>
    ) {
        val params = mutableMapOf<String, String>()
        // Unlike the phone sender, this one adds no country_code for email logins.
        params["email"] = email
        (captcha)?.let { params["captcha"] = it }
        (password)?.let { params["password"] = it }
        val paramsJson = toJsonString(params)
        stateLiveData.postValue(State.loading())//加载中
        // Email logins go to /v2/login/postbox and phone logins to /v2/login/mobile, with the same
        // request steps.
        val path = "/v2/login/postbox"
        val url = getHostUrl() + path
        val encryptParams = handleRequest(url, "POST", paramsJson)
        val postRequest = HttpClientFactory.postString().url(url)
        postRequest.headers(getHeader())
        postRequest.content(encryptParams)
        postRequest.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
        postRequest.build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    stateLiveData,
                    BaseUserInfo::class.java
                ) { response, body -> handleResponse(response, body) })
    }

    /**
     * 邮箱验证码登录
     */
    fun loginByEmailCaptcha(email:String,captcha: String,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){
        sendEmailLogin(email, captcha, null,liveData, state)
    }
    /**
     * 邮箱密码登录
     */
    fun loginByEmailPassword(email: String,password:String,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){
        sendEmailLogin(email, null, password,liveData,state)
    }

    /**
     * 手机验证码登录
     */
    fun loginByPhoneCaptcha(phone: String,captcha: String,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){
        // Named arguments keep the nullable captcha and password from being swapped, since both
        // are String?.
        sendPhoneLogin(telephone = phone, captcha = captcha, password = null, liveData = liveData, stateLiveData = state)
    }

    /**
     * 手机密码登录
     */
    fun loginByPhonePassword(phone: String,password:String,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){
        sendPhoneLogin(telephone = phone, captcha = null, password = password, liveData = liveData, stateLiveData = state)
    }

}
