/*
 * Loads the goods list for the current app product with a blocking GET and parses it into a
 * ProductBean. The product id from AppContextHolder selects the path. The app version name and an
 * optional language become query parameters, which combineParams merges.
 */
package com.pelnemex.payment.api.remote

import androidx.annotation.WorkerThread
import appcontext.AppContextHolder
import com.pelnemex.common.DeviceUtil
import com.pelnemex.payment.bean.ProductBean
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import http.HttpClientFactory
import org.json.JSONException
import app.params.RequestParams
import java.io.IOException

class ProductsApi:PaymentApi() {

    private var token: String? = null

    /**
     * 获取产品套餐
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun getGoods(language: String?): ProductBean {
        val productId = AppContextHolder.getInstance().getProductId()
        val version = DeviceUtil.getVersionName(AppContextHolder.getContext())
        // A LinkedHashMap keeps version ahead of language in insertion order.
        val params = linkedMapOf<String, String>()
        params["version"] = version
        // Null and empty language both leave it out entirely.
        if (!language.isNullOrEmpty()) {
            params["language"] = language
        }

        // A product id of 7, for example, gives /v2/products/7/goods under the EndpointConfig
        // host.
        val path = "/v2/products/${productId}/goods"

        val url = getHostUrl() + path
        val result = HttpClientFactory.get()
            .url(url)
            .headers(getHeader())
            .params(combineParams(params))
            .build()
            .execute()

        return BaseApi.parseResponse(result, ProductBean::class.java) { response, body -> handleResponse(response, body) }
    }

    /**
     * Adds an Authorization entry built from token on top of PaymentApi's headers.
     */
    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addAuthorization(super.getHeader(), token)
    }
}
