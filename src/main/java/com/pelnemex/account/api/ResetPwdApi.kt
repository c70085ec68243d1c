/*
 * Changes a user's password with an authorised JSON PUT. setToken stores a token that the
 * getHeader override adds through RequestHeaders.addAuthorization. It must therefore be called
 * before resetPassword for the token to reach the request.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData
import app.headers.RequestHeaders
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import com.zhy.http.okhttp.builder.OtherRequestBuilder

class ResetPwdApi : JsonParamsApi(){

    private var token:String? = null

    fun setToken(token:String):ResetPwdApi{
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestHeaders.addAuthorization(super.getHeader(), token)
    }
    /**
     * 重置密码
     */
    fun resetPassword(
        userId: String,
        oldPassword: String?,
        newPassword: String,
        liveData: MutableLiveData<BaseUserInfo>,
        state: MutableLiveData<State>
    ) {
        // A null oldPassword omits old_password; password and verified_status, fixed at 0, are
        // always sent.
        val params = mutableMapOf<String, String>()
        (oldPassword)?.let { params["old_password"] = it }
        params["password"] = newPassword
        params["verified_status"] = "0"
        val paramsJson = toJsonString(params)
        // userId is a path segment, so user 42 gives /v2/users/42/cipher.
        val path = "/v2/users/$userId/cipher"
        state.postValue(State.loading())//加载中
        val url = getHostUrl() + path
        val encryptParams = handleRequest(url, "PUT", paramsJson)
        // The method given to handleRequest above is PUT, the same as this builder's.
        val putRequest = OtherRequestBuilder("PUT").url(url)
        putRequest.headers(getHeader())
        putRequest.requestBody(encryptParams)
        putRequest.build()
            .enqueue(
                BaseApi.LiveDataCallback(
                    liveData,
                    state,
                    BaseUserInfo::class.java
                ) { response, body -> handleResponse(response, body) })
    }

}
