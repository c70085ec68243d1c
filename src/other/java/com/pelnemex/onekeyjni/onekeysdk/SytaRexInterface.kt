package com.pelnemex.onekeyjni.onekeysdk

import android.app.Activity
import android.app.Application
import e3.c_2

/**
 * Lifecycle of the one-key login SDK: initSDK, loginPrepare, startLogin, finishActivity.
 */
interface SytaRexInterface {
    fun initSDK(app: Application, sytaRexCallback: SytaRexCallback?)
    fun loginPrepare(sytaRexCallback: SytaRexCallback?)
    /**
     * Both orientation configs are passed so either can be applied.
     */
    fun startLogin(
        activity: Activity,
        isProtect: Boolean,
        portraitUiConfig: c_2,
        landscapeUiConfig: c_2,
        sytaRexCallback: SytaRexCallback?
    )

    fun finishActivity()
}
