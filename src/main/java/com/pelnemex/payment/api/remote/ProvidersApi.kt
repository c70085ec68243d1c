/*
 * Fetches order parameters for WeChat and Alipay and reports Google Play transactions, each as a
 * blocking POST of a JSON body. Every method builds the URL from getHostUrl plus a fixed path and
 * passes the body through handleRequest. It then sends the request with getHeader and hands the
 * raw result and handleResponse to BaseApi.parseResponse. getHeader stacks an Authorization entry
 * built from token on top of PaymentHeaderApi's JSON content type, so setToken must run before a
 * request for the token to be sent.
 */
package com.pelnemex.payment.api.remote

import androidx.annotation.WorkerThread
import com.pelnemex.payment.bean.WechatPayBean
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import http.HttpClientFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONException
import app.params.RequestParams
import java.io.IOException

class ProvidersApi : PaymentHeaderApi() {

    /**
     * Read by getHeader on every request; it stays null until setToken is called.
     */
    private var token: String? = null

    /**
     * 获取微信支付订单参数
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun getWechatOrder(transactionId: String, appId: String?, account: String?): WechatPayBean {
        // super resolves to PaymentHeaderApi's version, so the map already holds the RequestParams
        // common parameters before the order fields are added.
        val params = super.getDefaultParams()
        params["transaction_id"] = transactionId
        if (appId != null) {
            params["wechat_app_id"] = appId
        }
        // A null or empty account falls back to a fixed account name: account = "" sends that
        // default, while "abc" is sent as given.
        if (account.isNullOrEmpty()) {
            params["payment_account"] = "melvovan"
        } else {
            params["payment_account"] = account
        }
        val jsonParams = RequestParams.toJson(params).toString()

        val path = "/v2/providers/wechat/app"

        val url = getHostUrl() + path

        // The body that is posted is whatever handleRequest returns for this URL, method and JSON,
        // not jsonParams itself.
        val body = handleRequest(url, "POST", jsonParams)
        val result = HttpClientFactory.postString()
            .url(url)
            .headers(getHeader())
            .content(body)
            .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
            .build()
            .execute()

        return BaseApi.parseResponse(result, WechatPayBean::class.java) { response, responseBody -> handleResponse(response, responseBody) }
    }

    /**
     * 获取支付宝支付订单参数
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun getAlipayOrder(transactionId: String): String {
        val params = super.getDefaultParams()
        params["transaction_id"] = transactionId
        val jsonParams = RequestParams.toJson(params).toString()

        val path = "/v2/providers/alipay/app"

        val url = getHostUrl() + path

        val body = handleRequest(url, "POST", jsonParams)
        val result = HttpClientFactory.postString()
            .url(url)
            .headers(getHeader())
            .content(body)
            .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
            .build()
            .execute()
        return BaseApi.parseResponse(result, String::class.java) { response, responseBody -> handleResponse(response, responseBody) }
    }

    /**
     * Returns this so the call can be chained in front of a request method.
     */
    fun setToken(token: String): ProvidersApi {
        this.token = token
        return this
    }

    /**
     * 上传谷歌支付订单参数
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun postGooglePayOrder(transactionsInfo:String): Boolean {
        val path = "/v2/providers/googleplay/transactions"


        val url = getHostUrl() + path
        // No default parameters are merged into transactionsInfo here; it goes to handleRequest
        // exactly as passed in.
        val body = handleRequest(url, "POST", transactionsInfo)

        val result = HttpClientFactory.postString()
            .url(url)
            .headers(getHeader())
            .content(body)
            .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
            .build()
            .execute()

        // javaObjectType passes the boxed java.lang.Boolean class, rather than the primitive
        // boolean class that Boolean::class.java would give.
        return BaseApi.parseResponse(result, Boolean::class.javaObjectType) { response, responseBody -> handleResponse(response, responseBody) }
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addAuthorization(super.getHeader(), token)
    }
}
