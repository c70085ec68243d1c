package com.pelnemex.payment.api.remote

import com.zhy.http.okhttp.api.a_2
import endpoint.EndpointConfig
import app.params.RequestParams

open class PaymentHeaderApi : a_2() {
    override fun getDefaultParams(): MutableMap<String, String?> {
        return RequestParams.addCommonParams(super.getDefaultParams())
    }

    /**
     * Subclasses call super here, so their authorization header is added on top of this content
     * type.
     */
    override fun getHeader(): MutableMap<String, String> {
        return RequestParams.addJsonContentType(super.getHeader())
    }

    override fun getHostUrl(): String {
        return EndpointConfig.getEndpoint()
    }

}
