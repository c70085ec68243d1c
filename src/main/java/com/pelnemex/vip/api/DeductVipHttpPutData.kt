/*
 * Lets a BaseApi act as a ResponseHandler by passing every response and tag to handleResponse.
 */
package com.pelnemex.vip.api

import callback.ResponseHandler
import com.zhy.http.okhttp.api.BaseApi
import okhttp3.Response

internal class DeductVipHttpPutData(private val api: BaseApi) : ResponseHandler {
    override fun invoke(response: Response?, tag: String?): String? =
        api.handleResponse(response, tag)
}
