package com.zhy.http.okhttp.api

/**
 * A BaseApi whose calls are tried again when they fail: up to getDefaultMaxTryTime() more times,
 * getDefaultRetryWaitingTime() milliseconds apart.
 */
abstract class BaseTryApi : BaseApi() {

    open fun getDefaultMaxTryTime(): Int {
        return 2
    }

    open fun getDefaultRetryWaitingTime(): Long {
        return 1000L
    }
}
