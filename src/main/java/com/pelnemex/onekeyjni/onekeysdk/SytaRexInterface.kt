/*
 * Declares the SDK contract: initialize with an Application, prepare login, start login on an
 * Activity with portrait and landscape configs, and finish; every callback parameter is nullable.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.app.Activity
import android.app.Application
import loginsupport.UiConfig

interface SytaRexInterface {
    fun initSDK(app: Application, sytaRexCallback: SytaRexCallback?)
    fun loginPrepare(sytaRexCallback: SytaRexCallback?)
    fun startLogin(
        activity: Activity,
        finishWhenSuccess: Boolean,
        portraitUiConfig: UiConfig,
        landscapeUiConfig: UiConfig,
        sytaRexCallback: SytaRexCallback?
    )

    fun finishActivity()
}
