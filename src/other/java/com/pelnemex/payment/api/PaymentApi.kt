/*
 * Fetches the current app's goods list with a blocking GET and parses the reply into a nullable
 * ProductInfo. The URL joins the EndpointProvider host, taken from the getHostUrl override, to a
 * path built from the app id. BaseApi helpers supply the headers, combine the language, region and
 * version query params, and parse the response, with handleResponse passed in as the callback.
 */
package com.pelnemex.payment.api

import app.AppManager
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.LanguageUtil
import com.pelnemex.payment.bean.ProductInfo
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.api.BaseApi
import endpoint.EndpointProvider
import region.RegionHelper

class PaymentApi : BaseApi() {

    /**
     * 查询商品列表
     */
    fun queryProductList(language: String?): ProductInfo? {
        val appId = AppManager.getInstance().getAppId()
        // A null or empty argument falls back to LanguageUtil.getQueryLanguage().
        val lang = if (language.isNullOrEmpty()) {
            LanguageUtil.getQueryLanguage()
        } else {
            language
        }
        val region = RegionHelper.getRegion()
        val path = "/v2/products/$appId/goods"
        val paramMap = mapOf(
            "language" to lang,
            "region" to region,
            "version" to DeviceUtil.getVersionName(AppManager.getContext())
        )
        val url = getHostUrl() + path
        val builder = OkHttpUtils.get().url(url)
        builder.headers(getHeader())
        builder.params(combineParams(paramMap))
        val response = builder.build().execute()
        return BaseApi.parseResponse(response, ProductInfo::class.java) { resp, body ->
            handleResponse(resp, body)
        }
    }

    override fun getHostUrl(): String {
        return EndpointProvider.getEndpoint()
    }

}
