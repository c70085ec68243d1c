/*
 * Sends account-binding requests for one user: binding or rebinding an email or phone, and
 * listing, adding or removing third-party OAuth bindings. Each public method builds a path under
 * /v2/users/{userId} and posts a loading state first. It then sends the request with headers from
 * getHeader and parameters from combineParams. Finally it enqueues an asynchronous
 * LiveDataCallback, given the target class, which reports into the caller's LiveData and state.
 * getHeader attaches the access token held on the instance, so withToken should be called before
 * any request; that token is shared by every later call on the same object.
 */
package com.pelnemex.account.api

import android.util.Log
import androidx.lifecycle.MutableLiveData
import account.BindingInfo
import account.OauthInfo
import app.headers.RequestHeaders
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import okhttp3.FormBody
import okhttp3.Response
import http.HttpClientFactory

class BindApi : AccountBaseApi() {
    /**
     * Null until withToken is called; getHeader only logs a warning when it is null or empty and
     * still passes it on.
     */
    private var accessToken: String? = null

    /**
     * 重新绑定邮箱
     */
    fun rebindEmail(
        userId: String,
        email: String,
        password: String,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        // Same fields as bindEmail, but sent through putRebinding to the /rebindings endpoint
        // instead of /bindings.
        val params = mutableMapOf<String, String>().apply {
            put("email", email)
            put("password", password)
        }
        putRebinding(userId, params, liveData, state)
    }

    /**
     * 重新绑定手机
     */
    fun rebindPhone(
        userId: String,
        telephone: String,
        captcha: String,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        // The country code is always sent as CN, whatever number is passed.
        val params = mutableMapOf<String, String>().apply {
            put("telephone", telephone)
            put("country_code", "CN")
            put("captcha", captcha)
        }
        putRebinding(userId, params, liveData, state)
    }

    /**
     * 绑定邮箱账号
     */
    fun bindEmail(
        userId: String,
        email: String,
        password: String,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        val params = mutableMapOf<String, String>().apply {
            put("email", email)
            put("password", password)
        }
        // Goes to /bindings; rebindEmail sends the identical body to /rebindings.
        putUserBinding(userId, params, liveData, state)
    }

    /**
     * 绑定手机账号（需token）
     */
    fun bindPhone(
        userId: String,
        telephone: String,
        captcha: String,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        val params = mutableMapOf<String, String>().apply {
            put("telephone", telephone)
            put("country_code", "CN")
            put("captcha", captcha)
        }
        // Shares putUserBinding with bindEmail and bindWithParams, so all three return a
        // BaseUserInfo.
        putUserBinding(userId, params, liveData, state)
    }

    /**
     * 获取绑定列表（需token）
     */
    fun getOauthBindings(
        userId: String,
        liveData: MutableLiveData<BindingInfo>,
        state: MutableLiveData<State>
    ) {
        // Same path that bindThird adds to and that unbindThird extends with an id; the request
        // builder chosen decides the action.
        val apiUrl = "/v2/users/${userId}/oauth-bindings"
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + apiUrl
        var builder = HttpClientFactory.get()
            .url(requestUrl)
        builder = builder.headers(getHeader())
        // Only what combineParams returns for null is sent; the user is identified by the path
        // alone.
        builder.params(combineParams(null))
            .build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    BindingInfo::class.java
                ) { response: Response?, body: String? ->
                    handleResponse(response, body)
                }
            )
    }

    /**
     * 根据参数进行绑定
     */
    fun bindWithParams(
        userId: String,
        params: Map<String, String>,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        putUserBinding(userId, params, liveData, state)
    }

    /**
     * 绑定第三方（需token）
     */
    fun bindThird(
        userId: String,
        provider: String?,
        basePlatformParams: Map<String, String>,
        liveData: MutableLiveData<OauthInfo>,
        state: MutableLiveData<State>
    ) {
        // basePlatformParams are copied first, so a non-null provider overwrites any provider key
        // already in them, while a null provider leaves that key as given.
        val params = mutableMapOf<String, String>().apply {
            putAll(basePlatformParams)
            if (provider != null) {
                put("provider", provider)
            }
        }
        val apiUrl = "/v2/users/${userId}/oauth-bindings"
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + apiUrl
        var builder = HttpClientFactory.put().url(requestUrl)
        builder = builder.headers(getHeader())
        val realParams = combineParams(params)
        // Each entry of the combined map becomes one form field; an empty map yields an empty form
        // body.
        val requestBody = FormBody.Builder().run {
            realParams.forEach { add(it.key, it.value) }
            build()
        }
        builder.requestBody(requestBody)
            .build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    OauthInfo::class.java
                ) { response: Response?, body: String? ->
                    handleResponse(response, body)
                }
            )
    }

    /**
     * 解绑第三方（需token)
     * @param userId 用户id
     * @param oauthId 第三方id
     */
    fun unbindThird(
        userId: String,
        oauthId: Int,
        liveData: MutableLiveData<Boolean>,
        state: MutableLiveData<State>
    ) {
        // The oauthId is appended to the path, so only the binding with that id is targeted.
        val apiUrl = "/v2/users/${userId}/oauth-bindings/${oauthId}"
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + apiUrl
        var builder = HttpClientFactory.delete()
            .url(requestUrl)
        builder = builder.headers(getHeader())
        // This request still carries a form body, built from whatever combineParams returns when
        // no extra parameters are given.
        val params = combineParams(null)
        val requestBody = FormBody.Builder().run {
            params.forEach { add(it.key, it.value) }
            build()
        }
        builder.requestBody(requestBody)
            .build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    Boolean::class.javaObjectType
                ) { response: Response?, body: String? ->
                    handleResponse(response, body)
                }
            )
    }

    /**
     * Shared by bindEmail, bindPhone and bindWithParams: sends the params as a form with
     * HttpClientFactory.put() to /bindings and delivers a BaseUserInfo.
     */
    private fun putUserBinding(
        userId: String,
        params: Map<String, String>,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        val apiUrl = "/v2/users/${userId}/bindings"
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + apiUrl
        var builder = HttpClientFactory.put().url(requestUrl)
        builder = builder.headers(getHeader())
        // The form is built from combineParams' result, not from params directly.
        val realParams = combineParams(params)
        val requestBody = FormBody.Builder().run {
            realParams.forEach { add(it.key, it.value) }
            build()
        }
        builder.requestBody(requestBody)
            .build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    BaseUserInfo::class.java
                ) { response: Response?, body: String? ->
                    handleResponse(response, body)
                })
    }

    /**
     * Identical to putUserBinding except for the /rebindings path; used by rebindEmail and
     * rebindPhone.
     */
    private fun putRebinding(
        userId: String,
        params: Map<String, String>,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        val apiUrl = "/v2/users/${userId}/rebindings"
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + apiUrl
        var builder = HttpClientFactory.put().url(requestUrl)
        builder = builder.headers(getHeader())
        val realParams = combineParams(params)
        val requestBody = FormBody.Builder().run {
            realParams.forEach { add(it.key, it.value) }
            build()
        }
        builder.requestBody(requestBody)
            .build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    BaseUserInfo::class.java
                ) { response: Response?, body: String? ->
                    handleResponse(response, body)
                }
            )
    }

    /**
     * 复写获取Header的方法，为每个请求加上token
     */
    override fun getHeader(): MutableMap<String, String> {
        // A missing token is only logged, not rejected, so the request still goes out.
        if (accessToken.isNullOrEmpty()) {
            Log.w("BindApi", "token未设置，请检查参数或者自己设置拦截器")
        }
        // Starts from the parent's headers, then RequestHeaders.addAuthorization adds the token to
        // them.
        val originHeader = super.getHeader()
        return RequestHeaders.addAuthorization(originHeader, accessToken)
    }

    /**
     * 给api加上access_token，流畅调用
     */
    fun withToken(token: String): BindApi {
        // Returns this so calls such as withToken(t).bindEmail(...) can chain; the token stays for
        // every later request on this instance.
        this.accessToken = token
        return this
    }
}
