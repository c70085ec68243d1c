package com.pelnemex.support.api

import android.content.Context
import androidx.annotation.WorkerThread
import com.pelnemex.support.data.PostData
import com.zhy.http.okhttp.api.BaseApi
import endpoint.EndpointConfig
import http.HttpClientFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull

class CollectionApi(private val context: Context) : BaseApi() {

    private fun getApiPath(): String {
        return "/v2/client/collections"
    }

    @WorkerThread
    fun postRuntimeData(cacheTime: LongArray): Boolean {
        try {
            // cacheTime needs at least two entries: a start and a length added to it for the end,
            // so 1000 and 500 give 1000 to 1500. A shorter array throws, which yields false.
            val reportData = PostData.getReportData(
                context,
                cacheTime[0],
                cacheTime[0] + cacheTime[1]
            )
            val apiPath = getApiPath()
            val url = getHostUrl() + apiPath
            // The body sent is what handleRequest returns for this url and method, not reportData
            // itself.
            val encryptedBody = handleRequest(url, "POST", reportData)

            val response = HttpClientFactory.post()
                .url(url)
                .headers(getHeader())
                .content(encryptedBody)
                .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                .build()
                .execute()

            return BaseApi.parseResponse(response, Boolean::class.javaObjectType) { res, body -> handleResponse(res, body) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun getHostUrl(): String {
        return EndpointConfig.getEndpoint()
    }
}
