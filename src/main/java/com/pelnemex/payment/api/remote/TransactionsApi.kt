/*
 * Places an order by POSTing a product JSON body to the transactions endpoint and parsing the
 * reply into a TransactionBean. placeOrderWithParams prepares a JsonObject and delegates to
 * placeOrder, which performs the request. getHeader adds Authorization from token, so setToken has
 * to be called first for the header to include it.
 */
package com.pelnemex.payment.api.remote

import androidx.annotation.WorkerThread
import com.pelnemex.payment.bean.TransactionBean
import com.google.gson.JsonObject
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import http.HttpClientFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONException
import app.params.RequestParams
import java.io.IOException

class TransactionsApi : PaymentHeaderApi() {

    private var token:String? = null

    /**
     * 下单
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun placeOrderWithParams(productJson: JsonObject): TransactionBean {
        val params = super.getDefaultParams()
        // fillJson receives both the defaults and the JsonObject. Whatever it changes in
        // productJson is what placeOrder serializes, because params itself is never sent.
        RequestParams.fillJson(productJson, params)
        return placeOrder(productJson.toString())
    }

    /**
     * 下单
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun placeOrder(productJson: String): TransactionBean {
        val path = "/v2/transactions"
        val url = getHostUrl() + path

        // The raw string is not merged with default parameters here; only the output of
        // handleRequest is posted.
        val body = handleRequest(url, "POST", productJson)
        val result = HttpClientFactory.postString()
            .url(url)
            .headers(getHeader())
            .content(body)
            .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
            .build()
            .execute()
        return BaseApi.parseResponse(result, TransactionBean::class.java) { response, responseBody -> handleResponse(response, responseBody) }
    }

    fun setToken(token: String): TransactionsApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addAuthorization(super.getHeader(), token)
    }
}
