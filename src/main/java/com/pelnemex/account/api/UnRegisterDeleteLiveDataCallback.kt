/*
 * Wraps a BaseApi as a function object that forwards each response and body to handleResponse.
 */
package com.pelnemex.account.api

import com.zhy.http.okhttp.api.BaseApi

import okhttp3.Response

class UnRegisterDeleteLiveDataCallback(
    private val baseApi: BaseApi
) : (Response?, String?) -> String? {
    override fun invoke(response: Response?, body: String?): String? {
        return baseApi.handleResponse(response, body)
    }
}
