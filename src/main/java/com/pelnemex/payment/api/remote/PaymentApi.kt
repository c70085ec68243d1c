/*
 * Base for the payment API clients: it merges the RequestParams common parameters into the BaseApi
 * defaults and sends requests to the host that EndpointConfig returns.
 */
package com.pelnemex.payment.api.remote

import com.zhy.http.okhttp.api.BaseApi
import endpoint.EndpointConfig
import app.params.RequestParams

open class PaymentApi:BaseApi() {
    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestParams.addCommonParams(super.getDefaultParams())
    }

    override fun getHostUrl(): String {
        return EndpointConfig.getEndpoint()
    }
}
