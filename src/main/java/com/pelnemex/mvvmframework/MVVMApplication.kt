/*
 * Application base that stores itself in a static field once its base context is attached.
 * viewModelFactory builds an AndroidViewModelFactory from that instance. Before attachment the
 * factory is null, and BaseActivity.vm then returns null.
 */
package com.pelnemex.mvvmframework

import android.app.Application
import android.content.Context
import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModelProvider

open class MVVMApplication : Application() {
    /**
     * Subclasses must call super, or instance is never set.
     */
    @CallSuper
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        instance = this
    }

    companion object {
        private var instance: MVVMApplication? = null

        protected val application: MVVMApplication?
            get() = instance

        val viewModelFactory: ViewModelProvider.AndroidViewModelFactory?
            get() {
                val app = application ?: return null
                return ViewModelProvider.AndroidViewModelFactory.getInstance(app)
            }
    }
}
