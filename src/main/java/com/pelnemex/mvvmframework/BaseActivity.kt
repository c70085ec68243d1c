/*
 * Base activity that hands the launching intent to initVariables before the framework's onCreate,
 * and again in onNewIntent. It builds ViewModels from the application's factory and handles the
 * soft keyboard. One loadingDialog field is shared by the show, hide and progress calls.
 * showLoadingDialog creates it lazily through initLoadingDialog and reuses it, hideLoadingDialog
 * drops it, and onDestroy dismisses it.
 */
package com.pelnemex.mvvmframework

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.ui.loading.LoadingDialog
import app.ui.loading.LoadingHelper
import app.ui.loading.LoadingView
import app.viewmodel.AppViewModel

abstract class BaseActivity : AppCompatActivity() {

    private var loadingDialog: LoadingView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A null intent makes this run super.onCreate and return without initVariables; otherwise
        // initVariables runs before super.onCreate.
        initVariables(intent ?: return super.onCreate(savedInstanceState))
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Dismissed before super, because hideLoadingDialog skips a finishing or destroyed activity.
        loadingDialog?.hideLoading()
        super.onDestroy()
        hideLoadingDialog()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent leaves the earlier variables as they were.
        initVariables(intent ?: return)
    }

    /**
     * 初始化其他非 View 的变量
     */
    open fun initVariables(intent: Intent) {
    }

    /**
     * viewModel 创建
     */
    protected fun vmFactory(): ViewModelProvider.Factory? {
        return MVVMApplication.viewModelFactory
    }

    fun <T : AppViewModel> vm(owner: ViewModelStoreOwner, vmClass: Class<T>): T? {
        // Returns null while the application instance is not yet attached, because vmFactory is
        // then null.
        return ViewModelProvider(owner, vmFactory() ?: return null).get(vmClass)
    }

    fun closeKeyBord() {
        Log.d("TAG", "closeKeyBord")
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's window token when no view has focus.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken ?: window.decorView.windowToken, 0)
    }

    /**
     * 监听取消，取消时使用
     */
    open fun onCancelDialog() {
    }

    open fun hideLoadingDialog(){
        // The field is cleared only while the activity is still alive.
        if(!isFinishing && !isDestroyed) {
            loadingDialog?.hideLoading()
            loadingDialog = null
        }
    }

    /**
     * Builds a LoadingDialog with the message, or an empty string when it is null, and routes its
     * cancel event to onCancelDialog.
     */
    open fun initLoadingDialog(msg: String?, cancellable: Boolean, canCancel: Boolean): LoadingView {
        return LoadingDialog(this).apply {
            setLoadingInfo(msg ?: "", true, canCancel)

            setCancelListener(object : LoadingHelper.OnCancelListener {
                override fun onCancel() {
                    onCancelDialog()
                }
            })
        }
    }

    /**
     * Does nothing on a finishing or destroyed activity, or while the dialog is already loading.
     * An existing dialog keeps its first message, because initLoadingDialog runs only while the
     * field is null.
     */
    open fun showLoadingDialog(msg: String?, cancellable: Boolean, canCancel: Boolean = false) {
        if (isFinishing || isDestroyed){
            return
        }

        loadingDialog?.run {
            if (isLoading()) {
                return
            }
        }

        if (loadingDialog == null) {
            loadingDialog = initLoadingDialog(msg, cancellable, canCancel)
        }

        loadingDialog?.run {
            // Dismissibility is set on every show, so a reused dialog takes the latest cancellable
            // value.
            setDismissible(cancellable)
            showLoading()
        }
    }

    fun openKeyBord(mEditText: EditText) {
        Log.d("TAG", "openKeyBord")
        var imm: InputMethodManager? =
            mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm?.apply {
            showSoftInput(mEditText, 0)
        }
    }

    protected fun changeLoadingDialogProgress(progress: String) {
        // Has no effect when no dialog has been created.
        loadingDialog?.setProgressText(progress)
    }
}
