/*
 * Activity base that inflates its view binding by reflection. onCreate finds the binding class
 * from the subclass's generic argument and calls its static inflate(LayoutInflater). It sets the
 * returned root as content, then runs initViewModel, initView and initData in that order. When the
 * binding cannot be made, the activity finishes and none of the three run. onNewIntent repeats
 * initView and initData, but not initViewModel.
 */
package com.pelnemex.mvvmframework

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.pelnemex.plugin.asm.privacy.AsmPrivacyHookHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import statusbar.StatusBarUtil

abstract class BaseViewBindingActivity<T : ViewBinding> : BaseActivity() {
    protected lateinit var viewBinding: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        var superClass: ParameterizedType? = null
        var genericSuperclass: Type = javaClass.genericSuperclass
        
        if (genericSuperclass is ParameterizedType) {
            superClass = genericSuperclass
        }
        // Walk up the hierarchy until the parameterized superclass is found
        while (superClass == null) {
            // Example: for Login : Mid() and Mid : BaseViewBindingActivity<LoginBinding>(), the
            // start is the plain class Mid, and one step reaches the parameterized
            // BaseViewBindingActivity<LoginBinding>.
            genericSuperclass = (genericSuperclass as Class<*>).genericSuperclass
            if (genericSuperclass is ParameterizedType) {
                superClass = genericSuperclass
            }
        }
        // The first type argument is taken as the binding class.
        val type = superClass!!.actualTypeArguments.getOrNull(0) as Class<*>?
        val binding = try {
            val method = type?.getDeclaredMethod(
                "inflate",
                LayoutInflater::class.java
            )
            // inflate is static, hence the null receiver; the call goes through
            // AsmPrivacyHookHelper.invoke with the activity's layoutInflater.
            val inflated = method?.run { AsmPrivacyHookHelper.invoke(this, null, layoutInflater) } as T
            setContentView(inflated.root)
            inflated
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            null
        }

        if (binding != null) {
            viewBinding = binding
        }else{
            // Returns right after finish, so viewBinding stays uninitialised and the init methods
            // that would read it never run.
            finish()
            return
        }
        initViewModel()
        initView()
        initData()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initView()
        initData()
    }

    open fun setStatusBar(){
        StatusBarUtil.setFitsSystem(this, isFitSystem())
        if (isStatusBarTranslucent()) {
            StatusBarUtil.setTranslucent(this)
        }
        val resultDarkMode = StatusBarUtil.setDarkMode(this, isStatusBarDark())
        if (!resultDarkMode) {
            // Falls back to a fixed status bar colour when dark mode cannot be applied.
            StatusBarUtil.setColor(this, 0x55000000)
        }

        // Runs after the defaults above, so a subclass can change them here.
        initStatusBar()
    }

    open fun initStatusBar(){

    }

    open fun isStatusBarDark(): Boolean {
        return true
    }

    open fun isStatusBarTranslucent(): Boolean {
        return false
    }

    open fun isFitSystem(): Boolean {
        return false
    }

    abstract fun initViewModel()
    abstract fun initView()
    abstract fun initData()
}
