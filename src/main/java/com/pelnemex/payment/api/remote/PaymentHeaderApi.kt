/*
 * Same base as PaymentApi, plus a JSON content-type header. The clients here that POST JSON bodies
 * extend it, while the GET-only ones extend PaymentApi.
 */
package com.pelnemex.payment.api.remote

import com.zhy.http.okhttp.api.BaseApi
import endpoint.EndpointConfig
import app.params.RequestParams

open class PaymentHeaderApi : BaseApi() {
    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestParams.addCommonParams(super.getDefaultParams())
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addJsonContentType(super.getHeader())
    }

    override fun getHostUrl(): String {
        return EndpointConfig.getEndpoint()
    }

}
