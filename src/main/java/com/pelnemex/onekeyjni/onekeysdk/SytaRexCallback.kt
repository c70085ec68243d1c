package com.pelnemex.onekeyjni.onekeysdk

/** The outcome of a one-key SDK step: the SDK's result text, or a code and message. */
interface SytaRexCallback {
    fun onSuccess(result: String)
    fun onFailure(code: Int, msg: String?)
}
