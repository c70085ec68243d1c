/*
 * Extends BaseApi so subclasses inherit RequestHeaders' common parameters as defaults and send
 * requests to the host from EndpointConfig.
 */
package com.pelnemex.account.api

import com.zhy.http.okhttp.api.BaseApi

import endpoint.EndpointConfig

import app.headers.RequestHeaders

/**
 * 基础Api，自动添加一些参数
 */
open class AccountBaseApi : BaseApi() {

    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestHeaders.addCommonParams(super.getDefaultParams())
    }

    override fun getHostUrl(): String {
            return EndpointConfig.getEndpoint()
    }
}
