/*
 * Wraps WXSytaRexManager and SytaRexApi in one facade for one-key phone login and bind. initSDK
 * initializes the manager, starts the phone prepare request, and registers lifecycle callbacks
 * once; those callbacks keep a reference to whichever of three auth page activities is alive.
 * startLogin and startBind open the page only while the prepare callback has left oneKeyPrepare
 * true, and then send page actions and page destruction to the caller's actionListener.
 * agreeAndLogin ticks the checkbox and clicks the tracked page's login control in code, so it acts
 * only while such a page exists.
 */
package com.pelnemex.onekeyjni.onekeysdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.pelnemex.common.logger.Logger
import com.chuanglan.shanyan_sdk.view.CmccLoginActivity
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity
import com.cmic.gen.sdk.view.GenLoginAuthActivity
import loginlistener.SettingsListener
import sytarex.SytaRexApi
import java.lang.reflect.Field

class OneKeyUtil {

    companion object {
        /**
         * Set when an auth page is created and cleared when one is destroyed by the callbacks
         * below, so it is null whenever no tracked page is alive and triggerLogin then does
         * nothing.
         */
        @SuppressLint("StaticFieldLeak")
        private var loginAuthActivity: Activity? = null
        private var initialized: Boolean = false

        @Synchronized
        private fun initOther(application: Application) {
            if (!initialized) {
                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
                initialized = true
            }
        }

        private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
            object : Application.ActivityLifecycleCallbacks {
                // Only the three auth page types are tracked and other activities leave the
                // reference unchanged; if two such pages were created in turn, the later one wins.
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    if (activity is GenLoginAuthActivity) {
                        loginAuthActivity = activity
                    }
                    if (activity is CmccLoginActivity) {
                        loginAuthActivity = activity
                    }
                    if (activity is ShanYanOneKeyActivity) {
                        loginAuthActivity = activity
                    }
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                // Closing any auth page also dismisses it in SytaRexApi and drops the
                // reference, so a later triggerLogin does nothing.
                override fun onActivityDestroyed(activity: Activity) {
                    if (activity is GenLoginAuthActivity) {
                        SytaRexApi.getInstance().dismissAuthPage()
                        loginAuthActivity = null
                    }
                    if (activity is CmccLoginActivity) {
                        SytaRexApi.getInstance().dismissAuthPage()
                        loginAuthActivity = null
                    }
                    if (activity is ShanYanOneKeyActivity) {
                        SytaRexApi.getInstance().dismissAuthPage()
                        loginAuthActivity = null
                    }
                }
            }

        // 模拟点击当前授权页上的登录按钮
        @SuppressLint("ResourceType")
        private fun triggerLogin() {
            try {
                // The loading animation is switched on before the click and is switched off here
                // only when the click throws; on success it stays on.
                loginAuthActivity?.let {
                    SytaRexApi.getInstance().setAuthAnimation(true)
                    when (it) {
                        is CmccLoginActivity -> {
                            val cls = CmccLoginActivity::class.java
                            // Reads the declared field Q by reflection and casts it to Button; a
                            // missing field or a value of another type throws, and the catch below
                            // handles it.
                            val buttonField: Field = cls.getDeclaredField("Q")
                            buttonField.isAccessible = true
                            val loginButton: Button = buttonField.get(it) as Button
                            loginButton.performClick()
                        }
                        is GenLoginAuthActivity -> {
                            // A new View carrying id 0x00004444 is passed to the page's own
                            // onClick, so the page handles it as a click on a view with that id.
                            val view = View(it)
                            view.id = 0x00004444
                            it.onClick(view)
                        }
                        is ShanYanOneKeyActivity -> {
                            val cls = ShanYanOneKeyActivity::class.java
                            // Same reflection path as above, here with the declared field e.
                            val buttonField: Field = cls.getDeclaredField("e")
                            buttonField.isAccessible = true
                            val loginButton: Button = buttonField.get(it) as Button
                            loginButton.performClick()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(e, "OneKeyUtil triggerLogin exception")
                SytaRexApi.getInstance().setAuthAnimation(false)
            }
        }
    }

    /**
     * preparePhoneNumber only starts an asynchronous request, so until its callback runs,
     * isPrepared, startLogin and startBind still see the old oneKeyPrepare value.
     */
    fun initSDK(application: Application) {
        WXSytaRexManager.init(application, null)
        preparePhoneNumber()
        initOther(application)
    }

    fun finishActivity() {
        WXSytaRexManager.finishActivity()
    }

    fun isPrepared(): Boolean {
        return WXSytaRexManager.oneKeyPrepare
    }

    fun setCheckBoxValue(checked: Boolean) {
        SytaRexApi.getInstance().setCheckBoxValue(checked)
    }

    fun setLoadingVisibility(visible: Boolean) {
        SytaRexApi.getInstance().setAuthAnimation(visible)
    }

    /**
     * Forces the agreement checkbox on before the click, so login goes ahead even if the user left
     * it unticked.
     */
    fun agreeAndLogin() {
        SytaRexApi.getInstance().setCheckBoxValue(true)
        triggerLogin()
    }

    fun getOperatorType(context: Context): String =
        SytaRexApi.getInstance().getOperatorType(context)

    fun setFinishActivityWhenLoginSuccess(finishActivity: Boolean) {
        WXSytaRexManager.setFinishActivityWhenLoginSuccess(finishActivity)
    }

    fun startLogin(
        act: Activity,
        isCheckBoxChecked: Boolean,
        onlyPhoneLogin: Boolean,
        doSuc: () -> Unit,
        doFail: () -> Unit,
        actionListener: (Int, Int) -> Unit
    ) {
        WXSytaRexManager.setCheckboxChecked(isCheckBoxChecked)
        WXSytaRexManager.setOnlyPhoneLogin(onlyPhoneLogin)
        // doSuc only means the page was launched, not that login succeeded; later results reach
        // actionListener. doFail also runs while the prepare request has not yet called back.
        if (WXSytaRexManager.oneKeyPrepare) {
            WXSytaRexManager.startLogin(act)
            doSuc()
        } else {
            doFail()
        }

        // 授权页面操作回调
        SytaRexApi.getInstance().setListener { code, msg, thirdInfo ->
            actionListener(code, msg)
        }

        // 授权页销毁时回调
        SytaRexApi.getInstance().setSettingsListener(object : SettingsListener {
            override fun onActivityCreated(activity: Activity) {

            }

            // Page destruction is reported as code 10 with 0 as the second value. These listeners
            // are set after each launch attempt, even a failed one, so the latest startLogin or
            // startBind call receives every later event.
            override fun onActivityDestroyed(activity: Activity) {
                actionListener(10, 0)
            }
        })
    }

    fun startBind(
        act: Activity,
        oauthId: String,
        userId: String,
        token: String,
        force: Boolean,
        fromLogin: Boolean,
        doSuc: () -> Unit,
        doFail: () -> Unit,
        actionListener: (Int, Int) -> Unit,
        listener: ((String, Map<String, String>) -> Unit)? = null,
    ) {
        // Unlike startLogin, this leaves the checkbox and only-phone flags as earlier calls set
        // them; the same five identity values build both the portrait and the landscape config,
        // and listener is passed through unchanged.
        if (WXSytaRexManager.oneKeyPrepare) {
            WXSytaRexManager.startBind(
                act,
                getBindingDefaultUIConfig(
                    oauthId, userId, token, force, fromLogin
                ),
                getBindingLandscapeDefaultUIConfig(
                    oauthId, userId, token, force, fromLogin
                ),
                listener
            )
            doSuc()
        } else {
            doFail()
        }

        // 授权页面操作回调
        SytaRexApi.getInstance().setListener { code, msg, thirdInfo ->
            actionListener(code, msg)
        }

        // 授权页销毁时回调
        SytaRexApi.getInstance().setSettingsListener(object : SettingsListener {
            override fun onActivityCreated(activity: Activity) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                actionListener(10, 0)
            }
        })
    }

    /**
     * Each call sends a new request, and whichever callback arrives last decides the flag, so a
     * late failure turns it back to false even after an earlier success.
     */
    fun preparePhoneNumber() {
        WXSytaRexManager.loginPrepare(object : SytaRexCallback {
            override fun onSuccess(result: String) {
                WXSytaRexManager.oneKeyPrepare = true
            }

            override fun onFailure(code: Int, msg: String?) {
                WXSytaRexManager.oneKeyPrepare = false
            }
        })
    }
}
