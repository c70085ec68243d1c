/*
 * Keeps a token set through the chainable setToken and adds it as authorization to the inherited
 * headers.
 */
package com.pelnemex.account.api

import app.headers.RequestHeaders

class BearerTokenApi : AccountBaseApi() {
    private var token: String? = null

    fun setToken(token: String): BearerTokenApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        return RequestHeaders.addAuthorization(super.getHeader(), token)
    }
}
