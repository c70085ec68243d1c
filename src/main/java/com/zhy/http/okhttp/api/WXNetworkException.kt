package com.zhy.http.okhttp.api

import okhttp3.Response

/** A request that failed: errorCode is the client's own code, status and errorMsg the server's. */
class WXNetworkException(
    val errorCode: Int,
    val status: Int,
    val errorMsg: String?,
    val response: Response? = null
) : Exception(errorMsg)
