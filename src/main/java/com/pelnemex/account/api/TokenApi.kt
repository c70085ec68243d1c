/*
 * Fetches a v2 token synchronously. setToken stores the token that getHeader adds with
 * RequestHeaders.addAuthorization, so it should be called first. getV2Token then sends
 * combineParams(null) as a form body, blocks on execute and returns the parsed BaseUserInfo.
 */
package com.pelnemex.account.api

import androidx.annotation.WorkerThread
import app.headers.RequestHeaders
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import java.io.IOException
import okhttp3.FormBody
import org.json.JSONException
import http.HttpClientFactory

class TokenApi : AccountBaseApi() {


    private var token: String? = null

    fun setToken(token: String): TokenApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestHeaders.addAuthorization(super.getHeader(), token)
    }

    /**
     * 获取v2 token
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun getV2Token(): BaseUserInfo {
        // Unlike the other account calls, nothing is posted to LiveData here; the result is either
        // returned or an exception propagates to the caller.
        val url = getHostUrl() + "/v2/tokens"
        val builder = HttpClientFactory.formRequest().url(url)
        builder.headers(getHeader())
        val requestParams = combineParams(null)

        val formBodyBuilder = FormBody.Builder()

        // 遍历原始Map中的键值对
        for ((key, value) in requestParams.entries) {
            formBodyBuilder.add(key, value)
        }
        builder.requestBody(formBodyBuilder.build())
        val httpResponse = builder.build().execute()
        return BaseApi.parseResponse(httpResponse, BaseUserInfo::class.java) { response, body ->
            handleResponse(response, body)
        }
    }

}
