package com.zhy.http.okhttp.model

/** The server's envelope: {status, message, data}; status 200 is success. */
data class ApiResponse<T>(val status: Int, val message: String?, val data: T?)
