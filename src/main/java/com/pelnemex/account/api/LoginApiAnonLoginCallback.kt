/*
 * A function of (Response?, String?) that returns the given api's handleResponse result for the
 * same response and body.
 */
package com.pelnemex.account.api

import com.zhy.http.okhttp.api.BaseApi
import okhttp3.Response

class LoginApiAnonLoginCallback(
    private val api: BaseApi,
) : (Response?, String?) -> String? {
    override fun invoke(response: Response?, body: String?): String? {
        return api.handleResponse(response, body)
    }
}
