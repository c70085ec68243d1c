/*
 * Base for the account screens. It fixes portrait orientation unless tablet rotation is unlocked,
 * and it holds back the loading dialog for one second so short loads never show it. A pending show
 * waits in runnable on a main-looper handler. hideLoadingDialog cancels that pending show, so a
 * hide within the second means the dialog never appears.
 */
package com.dratalor.accountui.ui.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.viewbinding.ViewBinding
import app.login.isTabletUnlocked
import app.ui.loading.LoadingView
import com.pelnemex.mvvmframework.BaseViewBindingActivity
import app.ui.loading.LoadingDialog

abstract class BaseAccountActivity<T : ViewBinding> : BaseViewBindingActivity<T>() {

    private var runnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper()) {
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the base onCreate runs, so the orientation applies as the window is created.
        requestedOrientation = if (isTabletUnlocked(this)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
    }

    override fun hideLoadingDialog() {
        super.hideLoadingDialog()
        runnable?.let {
            handler.removeCallbacks(it)
        }
    }


    /**
     * Builds a LoadingDialog and passes true for the message flag whatever isShowMessage is.
     */
    override fun initLoadingDialog(
        message: String?, isShowMessage: Boolean, isCanCancel: Boolean
    ): LoadingView {
        val loadingView = LoadingDialog(this)
        loadingView.setLoadingInfo(message, true, isCanCancel)
        return loadingView
    }

    override fun showLoadingDialog(message: String?, isShowMessage: Boolean, isCanCancel: Boolean) {
        // The dialog only appears if loading is still running after one second, with this call's
        // message and flags
        runnable?.let { handler.removeCallbacks(it) }
        // Only the latest request stays pending: two calls 500 ms apart show the dialog 1000 ms
        // after the second.
        runnable = Runnable {
            super.showLoadingDialog(message, isShowMessage, isCanCancel)
        }
        handler.postDelayed(runnable!!, 1000)
    }
}
