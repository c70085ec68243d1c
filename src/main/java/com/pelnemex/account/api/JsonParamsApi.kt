/*
 * Builds JSON request strings from the common default parameters plus caller parameters, with the
 * same endpoint as AccountBaseApi but extending BaseApi directly.
 */
package com.pelnemex.account.api

import com.google.gson.JsonObject

import com.zhy.http.okhttp.api.BaseApi

import endpoint.EndpointConfig

import app.headers.RequestHeaders

/**
 * json请求参数的Api
 */
open class JsonParamsApi : BaseApi() {
    open fun toJsonString(params: Map<String, String>?): String {
        val jsonObject = JsonObject()
        getDefaultParams().forEach {
            jsonObject.addProperty(it.key, it.value)
        }
        // Added after the defaults, so a repeated key overwrites its default value; null params
        // gives defaults only.
        params?.forEach {
            jsonObject.addProperty(it.key, it.value)
        }
        return jsonObject.toString()

    }

    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestHeaders.addCommonParams(super.getDefaultParams())
    }

    override fun getHostUrl(): String {
            return EndpointConfig.getEndpoint()
    }
}
