package com.zhy.http.okhttp.api

/**
 * Where the app could take over a server error before the caller sees it (a true answer drops the
 * response as intercepted). Nothing in this app takes errors over, so none is intercepted.
 */
object ErrorDispatcher {
    @JvmStatic
    fun handleError(status: Int, message: String?): Boolean = false
}
