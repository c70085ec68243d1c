/*
 * Requests upload authorization by POSTing a JSON body to the host's /authorizations/oss path and
 * parsing the reply into AuthData. The body passes through handleRequest and the reply through
 * handleResponse from BaseTryApi. Failed attempts are retried after a fixed wait.
 */
package com.pelnemex.common.oss.helper

import android.util.Log
import androidx.annotation.WorkerThread
import com.pelnemex.common.oss.data.AuthData
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.BaseTryApi
import com.zhy.http.okhttp.api.WXNetworkException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import http.HttpClientFactory

class AuthorizationApi(
    private val hostUrl: String,
    private val headers: MutableMap<String, String>
) : BaseTryApi() {

    private fun getApiPath(): String {
        return "/authorizations/oss"
    }

    override fun getHostUrl(): String {
        return hostUrl
    }

    override fun getHeader(): MutableMap<String, String> {
        // Writes into the caller's map, so the Content-Type entry stays there after the call.
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Posts the content and parses the answer, retrying on failure until the try limit is reached.
     */
    @Throws(WXNetworkException::class)
    @WorkerThread
    fun getOssAuthConfig(content: String): AuthData {
        val apiPath = getApiPath()
        val maxTryTime = getDefaultMaxTryTime()
        val retryWaitingTime = getDefaultRetryWaitingTime()
        var tryTime = 0
        var lastException: Exception? = null
        // With a limit of 2 the loop runs for tryTime 0, 1 and 2, giving up to limit + 1 attempts,
        // with a sleep after every failure including the last.
        while (tryTime <= maxTryTime) {
            try {
                val url = getHostUrl() + apiPath
                val body = handleRequest(url, "POST", content)
                val builder = HttpClientFactory.postString().url(url)
                builder.headers(getHeader())
                builder.content(body)
                builder.mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                val response = builder.build().execute()
                // A successful parse returns at once; any exception from sending or parsing lands
                // in the catch and leads to another attempt.
                return BaseApi.parseResponse(response, AuthData::class.java) { connection, responseBody ->
                    handleResponse(connection, responseBody)
                }
            } catch (e: Exception) {
                lastException = e
                Log.d("test", "retry currentTime:$tryTime")
                tryTime++
                Thread.sleep(retryWaitingTime)
            }
        }
        // The fallback exception is used only when no attempt ran, which happens when the try
        // limit is negative.
        throw lastException
            ?: WXNetworkException(65399, 404, "BaseTryApi lastException is null,oh my god!so crazy!")
    }
}
