/*
 * Fetches one order by id with a blocking GET and parses it into an OrderBean. Because it extends
 * PaymentApi, its headers carry no JSON content type, only the base headers plus Authorization
 * from the token set through setToken.
 */
package com.pelnemex.payment.api.remote

import androidx.annotation.WorkerThread
import com.pelnemex.payment.bean.OrderBean
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import http.HttpClientFactory
import org.json.JSONException
import app.params.RequestParams
import java.io.IOException

class TransactionsQueryApi : PaymentApi() {

    private var token: String? = null

    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun queryOrder(transactionId: String): OrderBean {
        // transactionId becomes a path segment, so "abc" gives /v2/transactions/abc.
        val path = "/v2/transactions/${transactionId}"

        val url = getHostUrl() + path
        val result = HttpClientFactory.get()
            .url(url)
            .headers(getHeader())
            .params(combineParams(null))
            .build()
            .execute()

        return BaseApi.parseResponse(result, OrderBean::class.java) { response, body -> handleResponse(response, body) }
    }

    fun setToken(token: String): TransactionsQueryApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addAuthorization(super.getHeader(), token)
    }
}
