/*
 * Requests email or SMS verification codes by sending a JSON body to /v2/credentials and reporting
 * a Boolean result through LiveData. Each request serializes its fields, posts a loading state,
 * and passes the URL, method and JSON to handleRequest. It then sends the returned content with
 * the JSON media type. The scene chosen with setScene is added to the default parameters, and
 * getDefaultParams throws if setScene has not been called first.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import http.HttpClientFactory

/**
 * 身份认证api类
 */
class CaptchaApi : JsonParamsApi() {
    /**
     * 验证码使用场景
     */
    enum class CaptchaScene(val scene: String) {
        SCENE_REGISTER("register"),
        SCENE_LOGIN("login"),
        SCENE_BIND("bind"),
        SCENE_REBIND("rebind"),
        SCENE_UNBIND("unbind"),
        SCENE_RESET_PWD("resetpwd"),
        SCENE_FORCE_BIND("forcebind")
    }

    /**
     * Null until setScene is called; read only by getDefaultParams.
     */
    private var scene: CaptchaScene? = null

    /**
     * 获取邮箱验证码
     */
    fun getEmailCaptcha(email: String, liveData: MutableLiveData<Boolean>, state: MutableLiveData<State>) {
        val bodyParams = mapOf("email" to email)
        val json = toJsonString(bodyParams)
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + "/v2/credentials"
        // The content sent is handleRequest's result, not the raw JSON string.
        val requestBody = handleRequest(requestUrl, "POST", json)
        var builder = HttpClientFactory.postString()
                .url(requestUrl)
        builder = builder.headers(getHeader())
        builder = builder.content(requestBody)
        builder.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                .build().enqueue(BaseApi.LiveDataCallback(liveData, state, Boolean::class.javaObjectType) { response: Response?, body: String? -> handleResponse(response, body) })
    }

    /**
     * 获取手机短信验证码
     */
    fun getPhoneCaptcha(telephone: String, liveData: MutableLiveData<Boolean>, state: MutableLiveData<State>) {
        val bodyParams = mapOf("telephone" to telephone, "country_code" to "CN")  //国家码写死
        val json = toJsonString(bodyParams)
        state.postValue(State.loading())
        val requestUrl = getHostUrl() + "/v2/credentials"
        val requestBody = handleRequest(requestUrl, "POST", json)
        var builder = HttpClientFactory.postString()
                .url(requestUrl)
        builder = builder.headers(getHeader())
        builder = builder.content(requestBody)
        builder.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                .build().enqueue(BaseApi.LiveDataCallback(liveData, state, Boolean::class.javaObjectType) { response: Response?, body: String? -> handleResponse(response, body) })
    }

    override fun getDefaultParams(): MutableMap<String, String> {
        val defaultParams = super.getDefaultParams()
        if (scene == null) {
            // Thrown on every default-parameter lookup until setScene has been called on this
            // instance.
            throw Exception("场景未设置")
        }
        // Adds the enum's wire value; for example SCENE_RESET_PWD adds scene=resetpwd.
        defaultParams["scene"] = scene!!.scene
        return defaultParams
    }

    /**
     * Returns this for chaining, e.g. setScene(CaptchaScene.SCENE_LOGIN).getPhoneCaptcha(...); the
     * scene persists for later calls.
     */
    fun setScene(scene: CaptchaScene): CaptchaApi {
        this.scene = scene
        return this
    }

}
