/*
 * Registers accounts with a JSON POST to /v2/signup. The map is serialised and passed through
 * handleRequest with the URL and POST, and the returned string is enqueued as the body. Results
 * are delivered to the given LiveData through BaseApi.LiveDataCallback and handleResponse.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import http.HttpClientFactory

class RegisterApi : JsonParamsApi() {

    /**
     * 注册账号
     */
    fun registerAccount(
        map: MutableMap<String, String>,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        // Every entry of the caller's map is sent as given; no fields are added or checked here.
        val paramsJson = toJsonString(map)
        state.postValue(State.loading())//加载中
        val url = getHostUrl() + "/v2/signup"
        val encryptParams = handleRequest(url, "POST", paramsJson)
        val postRequest = HttpClientFactory.postString().url(url)
        postRequest.headers(getHeader())
        postRequest.content(encryptParams)
        postRequest.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
        postRequest.build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    BaseUserInfo::class.java
                ) { response, body -> handleResponse(response, body) })
    }

    /**
     * 邮箱注册
     */
    fun registerByEmail(
        email: String,
        password: String?,
        captcha: String?,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        val params = mutableMapOf<String, String>()
        // A null password or captcha leaves that key out, so with both null only email is sent.
        params["email"] = email
        (password)?.let { params["password"] = it }
        (captcha)?.let { params["captcha"] = it }
        registerAccount(params, liveData, state)
    }

}
