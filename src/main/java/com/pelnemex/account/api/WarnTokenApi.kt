/*
 * Works like the other token APIs, but getHeader logs a warning when the token is null or empty,
 * then still builds the authorization headers.
 */
package com.pelnemex.account.api

import android.util.Log

import app.headers.RequestHeaders

class WarnTokenApi : AccountBaseApi() {
    private var token: String? = null

    fun setToken(token: String): WarnTokenApi {
        this.token = token
        return this
    }

    override fun getHeader(): MutableMap<String, String> {
        if (token.isNullOrEmpty()) {
            Log.w("UserInfoApi", "token未设置，请检查参数或者自己设置拦截器")
        }
        return RequestHeaders.addAuthorization(super.getHeader(), token)
    }
}
