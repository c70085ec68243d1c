/*
 * Sends a user's captcha check to the validates endpoint, by email or by telephone, and reports
 * the outcome through LiveData. Each verify method builds a form parameter map and hands it to
 * requestValidate. That method posts a loading state, sends the form with the token-bearing
 * headers and lets BaseApi.LiveDataCallback deliver the Boolean result and state. Call setToken
 * before verifying, since getHeader reads the token when the request is built.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData

import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State

import app.headers.RequestHeaders
import http.HttpClientFactory

class ValidateApi : AccountBaseApi() {
    private var token: String? = null

    /**
     * 账号是邮箱
     */
    fun verifyByEmail(
        userId: String,
        email: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene,
        liveData: MutableLiveData<Boolean>,
        state: MutableLiveData<State>
    ) {
        val params: MutableMap<String, String> = mutableMapOf()
        params["email"] = email
        params["captcha"] = captcha
        params["scene"] = scene.scene

        requestValidate(userId, params, liveData, state)
    }

    /**
     * 账号是手机号
     */
    fun verifyByTelephone(
        userId: String,
        telephone: String,
        captcha: String,
        scene: CaptchaApi.CaptchaScene,
        liveData: MutableLiveData<Boolean>,
        state: MutableLiveData<State>
    ) {
        val params: MutableMap<String, String> = mutableMapOf()
        params["telephone"] = telephone
        // Telephone checks always send CN as the country code, whatever the number.
        params["country_code"] = "CN"
        params["captcha"] = captcha
        params["scene"] = scene.scene
        requestValidate(userId, params, liveData, state)
    }

    private fun requestValidate(
        userId: String,
        params: Map<String, String>,
        liveData: MutableLiveData<Boolean>,
        state: MutableLiveData<State>
    ) {
        val url = "/v2/users/$userId/validates"
        // postValue lets this run off the main thread; observers get loading before the request is
        // queued.
        state.postValue(State.loading())
        val builder = HttpClientFactory.postForm()
            .url( getHostUrl() + url)
        builder.tag(null)
        builder.headers(getHeader())
        builder.params(combineParams(params))
        builder.build()
            .enqueue(
                BaseApi.LiveDataCallback(liveData, state, Boolean::class.javaObjectType) { response, dataString ->
                    handleResponse(response, dataString)
                })
    }

    fun setToken(token: String): ValidateApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestHeaders.addAuthorization(super.getHeader(), token)
    }
}
