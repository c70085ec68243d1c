/*
 * Wraps the OneKeyUtil SDK through reflection. The object's init creates one instance, and each
 * wrapper looks up a method by name and calls it on that instance via AsmPrivacyHookHelper.invoke.
 * If the class or instance could not be created, sdkClass stays null and every wrapper returns
 * early with its default: nothing, false or an empty string. Exceptions from lookup or invocation
 * are caught and logged under the OneKeyUtil tag, so callers never see them.
 */
package app.login

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.pelnemex.onekeyjni.onekeysdk.OneKeyUtil
import com.pelnemex.plugin.asm.privacy.AsmPrivacyHookHelper
import java.lang.reflect.Method

object SytaRexHelper {

    /**
     * Non-null only when both the class lookup and the instantiation succeeded; every method
     * checks it first.
     */
    private var sdkClass: Class<*>? = null
    /**
     * Target of every reflective call. It is set inside init before sdkClass and stays null if
     * instantiation throws.
     */
    private var sdkInstance: Any? = null

    init {
        sdkClass = try {
            val clazz = OneKeyUtil::class.java
            // newInstance needs an accessible no-argument constructor; any Exception it throws
            // makes the whole SDK unavailable.
            sdkInstance = clazz.newInstance()
            clazz
        } catch (e: Exception) {
            null // SDK not found
        }
    }

    @JvmStatic
    fun isSdkAvailable(): Boolean = sdkClass != null

    fun setLoadingVisible(visible: Boolean) {
        if (sdkClass == null) return
        try {
            // Boolean::class.java resolves to the primitive boolean type, so the SDK method must
            // declare a primitive boolean parameter.
            val method = sdkClass!!.getMethod("setLoadingVisibility", Boolean::class.java)
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>(visible))
            Log.d("OneKeyUtil", "setLoadingVisibility over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "setLoadingVisibility ${e::class.java.simpleName}")
            // The log carries only the exception's simple class name; the full trace goes to
            // printStackTrace.
            e.printStackTrace()
        }
    }

    fun setCheckBoxChecked(checked: Boolean) {
        if (sdkClass == null) return
        try {
            val method = sdkClass!!.getMethod("setCheckBoxValue", Boolean::class.java)
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>(checked))
            Log.d("OneKeyUtil", "setCheckBoxValue over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "setCheckBoxValue ${e::class.java.simpleName}")
            e.printStackTrace()
        }
    }

    /**
     * Methods without parameters are invoked with an empty argument array.
     */
    fun prepareAuthPhoneNumber() {
        if (sdkClass == null) return
        try {
            val method = sdkClass!!.getMethod("preparePhoneNumber")
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>())
            Log.d("OneKeyUtil", "preparePhoneNumber over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "preparePhoneNumber ${e::class.java.simpleName}")
            e.printStackTrace()
        }
    }

    /**
     * A null or non-Boolean result makes the cast throw, which is caught and reported as false.
     */
    fun isSdkPrepared(): Boolean {
        if (sdkClass == null) return false
        return try {
            val method = sdkClass!!.getMethod("isPrepared")
            val result = AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>())
            Log.d("OneKeyUtil", "isPrepared invoke over!")
            result as Boolean
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "isPrepared ${e::class.java.simpleName}")
            false
        }
    }

    fun finishAuthActivity() {
        if (sdkClass == null) return
        try {
            val method = sdkClass!!.getMethod("finishActivity")
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>())
            Log.d("OneKeyUtil", "finishActivity invoke over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "finishActivity ${e::class.java.simpleName}")
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun initSdk(application: Application) {
        if (sdkClass == null) return
        try {
            val method = sdkClass!!.getMethod("initSDK", Application::class.java)
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>(application))
            Log.d("OneKeyUtil", "initOneKeySDK over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "initOneKeySDK ${e::class.java.simpleName}")
            e.printStackTrace()
        }
    }

    /**
     * Starts the one-key login flow, passing the callbacks as Kotlin function objects. Returns
     * false when the SDK is unavailable or the call throws.
     */
    fun startSytaRex(
        context: Activity,
        isCheckBoxChecked: Boolean,
        onlyPhoneLogin: Boolean,
        doSuc: () -> Unit,
        doFail: () -> Unit,
        actionListener: (Int, Int) -> Unit,
    ): Boolean {
        if (sdkClass == null) return false
        return try {
            var method: Method? = null
            // Methods are matched by name only, without parameter types, so if several are named
            // startLogin the last one returned by getMethods wins. Its parameters must accept
            // these six arguments in this order.
            for (m in sdkClass!!.getMethods()) {
                if (m.name == "startLogin") {
                    method = m
                }
            }

            if (method != null) {
                AsmPrivacyHookHelper.invoke(
                    method,
                    sdkInstance,
                    arrayOf<Any?>(
                        context,
                        isCheckBoxChecked,
                        onlyPhoneLogin,
                        doSuc,
                        doFail,
                        actionListener
                    )
                )
            }
            Log.e("OneKeyUtil", "sytaRexTry invoke over!")
            true
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "sytaRexTry ${e::class.java.simpleName}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Starts a one-key bind for the given oauth id, user id and token, with the same callback
     * style and failure result as startSytaRex.
     */
    fun startOneKeyBind(
        context: Activity,
        oauthId: String,
        userId: String,
        token: String,
        force: Boolean,
        fromLogin: Boolean,
        doSuc: () -> Unit,
        doFail: () -> Unit,
        actionListener: (Int, Int) -> Unit,
        task: ((String, Map<String, String>) -> Unit)?,
    ): Boolean {
        if (sdkClass == null) return false
        return try {
            var method: Method? = null
            // Name-only match as in startSytaRex; the chosen method must take these ten
            // arguments, and task may be null.
            for (m in sdkClass!!.getMethods()) {
                if (m.name == "startBind") {
                    method = m
                }
            }

            if (method != null) {
                AsmPrivacyHookHelper.invoke(
                    method,
                    sdkInstance,
                    arrayOf<Any?>(
                        context,
                        oauthId,
                        userId,
                        token,
                        force,
                        fromLogin,
                        doSuc,
                        doFail,
                        actionListener,
                        task
                    )
                )
            }
            Log.e("OneKeyUtil", "oneKeyBindTry invoke over!")
            true
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "oneKeyBindTry ${e::class.java.simpleName}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Takes no arguments. Failures are only logged, so callers get no signal when it did not run.
     */
    fun agreeAndLogin() {
        if (sdkClass == null) return
        try {
            val method = sdkClass!!.getMethod("agreeAndLogin")
            AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>())
            Log.d("OneKeyUtil", "agreeAndLogin invoke over!")
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "agreeAndLogin ${e::class.java.simpleName}")
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getOperatorType(context: Context): String {
        // An empty string can mean an unavailable SDK, a failed call or a null or non-String
        // result, so callers cannot tell these cases apart.
        if (sdkClass == null) return ""
        return try {
            val method = sdkClass!!.getMethod("getOperatorType", Context::class.java)
            val result = AsmPrivacyHookHelper.invoke(method, sdkInstance, arrayOf<Any?>(context))
            Log.d("OneKeyUtil", "getOperatorType invoke over!")
            result as String
        } catch (e: Exception) {
            Log.e("OneKeyUtil", "getOperatorType ${e::class.java.simpleName}")
            e.printStackTrace()
            ""
        }
    }
}
