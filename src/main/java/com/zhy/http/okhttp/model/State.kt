package com.zhy.http.okhttp.model

/** Where a request stands: loading, done, or failed with the HTTP code and the server's status and message. */
sealed class State {
    object Loading : State()

    object Success : State()

    data class Error(val httpResponseCode: Int, val status: Int, val errorMessage: String?) : State()

    companion object {
        @JvmStatic
        fun loading(): State = Loading

        @JvmStatic
        fun success(): State = Success

        @JvmStatic
        fun error(httpResponseCode: Int, status: Int, errorMessage: String?): State =
            Error(httpResponseCode, status, errorMessage)
    }
}
