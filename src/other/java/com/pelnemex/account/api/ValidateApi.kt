package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData

import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State

import app.headers.RequestHeaders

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
        // The country code is always "CN", whatever number is given.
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
        // Loading is posted before the request is built, so observers see it first.
        state.postValue(State.loading())
        val builder = pb.a_2.i()
            .c( hostUrl + url)
        builder.g(null)
        // getHeader reads token here, so setToken must be called before verifyByEmail or
        // verifyByTelephone.
        builder.b(getHeader())
        builder.i(combineParams(params))
        builder.f()
            .c(
                BaseApi.b_2(liveData, state, Boolean::class.javaObjectType) { response, dataString ->
                    handleResponse(response, dataString)
                })
    }

    /**
     * Returns this so the call can be chained.
     */
    fun setToken(token: String): ValidateApi {
        this.token = token
        return this
    }

    override fun getHeader(): Map<String, String> {
        // Token is null until setToken; it is passed on unchanged.
        return RequestHeaders.instance.addAuthorization(super.getHeader(), token)
    }
}
