/*
 * Routes the user from a held Activity into a login, one-key login or phone-binding screen. It
 * keeps that Activity, the caller's callback and the source string in singleton state. launch
 * stores them, clears the one-key switches for app types containing "huawei", and then calls
 * initData. initData either asks SytaRexHelper to prepare a number and waits one second, or jumps
 * at once; jumpLoginByLocal then picks the screen by region and by which login options are
 * enabled. startOneKeyBind and startSytaRex try the SytaRexHelper flow and fall back to their own
 * screens when it returns false.
 */
package com.dratalor.accountui.util

import android.app.Activity
import callback.LoginFlowCallback
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.common.business.api.AppConfig
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.activity.AccountBinderActivity
import com.dratalor.accountui.ui.activity.AccountHostActivity
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.ui.activity.AccountPhoneHomeActivity
import com.dratalor.accountui.ui.activity.AccountRegisterActivity
import com.dratalor.accountui.ui.activity.AccountWechatHomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.login.SytaRexHelper
import app.login.isMainlandChina
import java.lang.ref.WeakReference

object AccountStartUtil {
    /**
     * MainScope uses the main dispatcher, so the jump after the delay in initData resumes on the
     * main thread before it starts activities.
     */
    private val accountCoroutineScope by lazy { MainScope() }

    // WeakReference 避免 Activity 内存泄漏
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Replaced on every launch call; startOneKeyBind and startSytaRex leave it alone, so
     * jumpLoginByLocal reports to the callback from the most recent launch.
     */
    private var loginCallback: LoginFlowCallback? = null

    /**
     * Set only by launch, and read only when a user outside the mainland has phone login enabled
     * and goes to the register screen.
     */
    var fromSource: String = ""
        private set

    // 一键登录相关开关
    var oneKeyBindEnabled: Boolean = false

    /**
     * Not read in this object; it is cleared together with oneKeyBindEnabled on a failed event 2
     * or a huawei app type.
     */
    var oneKeyPhoneEnabled: Boolean = false

    /**
     * Passed to SytaRexHelper.startSytaRex; event 2 sets it to true only when the result code is
     * 1.
     */
    var oneKeyAuthEnabled: Boolean = false

    // 一键登录事件回调
    private var oneKeyActionListener: (Int, Int) -> Unit = { eventType, resultCode ->
        when (eventType) {
            // Any result code other than 1 turns off all three switches; for example, resultCode 0
            // makes oneKeyAuthEnabled false and clears the bind and phone switches.
            2 -> {
                oneKeyAuthEnabled = resultCode == 1
                if (!oneKeyAuthEnabled) {
                    oneKeyBindEnabled = false
                    oneKeyPhoneEnabled = false
                }
            }

            3 -> {
                if (resultCode == 0) {
                    // Only result code 0 opens the host screen, and only if the stored Activity
                    // has not been collected; otherwise the event is dropped.
                    activityRef?.get()?.let {
                        AccountHostActivity.start(
                            it, "extra_privacy_affirm"
                        )
                    }
                }
            }
        }
    }

    // 一键绑定事件回调
    private var oneKeyBindActionListener: (Int, Int) -> Unit = { eventType, resultCode ->
        when (eventType) {
            3 -> {
                if (resultCode == 0) {
                    // Works like event 3 of the login listener but uses the binding privacy extra;
                    // every other event type is ignored.
                    activityRef?.get()?.let {
                        AccountHostActivity.start(
                            it, "extra_method_privacy_affirm_binding"
                        )
                    }
                }
            }
        }
    }

    // 满足条件时先预取号，延迟一秒后再跳转
    private fun initData() {
        val activity = activityRef?.get() ?: return
        val isMainland = isMainlandChina()
        // The one-second wait happens only on the mainland, when the SDK is available and not yet
        // prepared; otherwise the jump is immediate.
        val delayMillis = if (isMainland && SytaRexHelper.isSdkAvailable() && !SytaRexHelper.isSdkPrepared()) {
            SytaRexHelper.prepareAuthPhoneNumber()
            1000L
        } else {
            jumpLoginByLocal(isMainland)
            0L
        }

        if (delayMillis > 0L) {
            accountCoroutineScope.launch {
                // runCatching swallows a cancelled wait, so the jump below still runs on the main
                // thread.
                runCatching { withContext(Dispatchers.IO) { delay(delayMillis) } }
                // The region is read again after the wait instead of reusing isMainland.
                jumpLoginByLocal(isMainlandChina())
            }
        }
    }

    // 页面跳转和登录回调处理
    private fun jumpLoginByLocal(isMainland: Boolean) {
        // Read again because the Activity may be gone after the delay; in that case neither
        // onBegin nor onComplete fires.
        val activity = activityRef?.get() ?: return
        // 回调登录开始事件
        loginCallback?.onBegin()
        // On the mainland the checks run in order: email option, then initialized state, then the
        // helper flow. The helper's first callback only reports completion, while its second
        // callback and a false return both open the phone screen first.
        if (isMainland) {
            if (AccountUIApplication.isEmailLoginEnabled()) {
                AccountWechatHomeActivity.start(activity, true)
                loginCallback?.onComplete()
            } else if (AccountUIApplication.isInitialized()) {
                AccountPhoneHomeActivity.start(activity, true)
                loginCallback?.onComplete()
            } else if (!SytaRexHelper.startSytaRex(
                    activity,
                    oneKeyAuthEnabled,
                    false,
                    { loginCallback?.onComplete() },
                    {
                        AccountPhoneHomeActivity.start(activity, true)
                        loginCallback?.onComplete()
                    },
                    oneKeyActionListener
                )
            ) {
                // 一键登录不可用时进入手机号页面
                AccountPhoneHomeActivity.start(activity, true)
                loginCallback?.onComplete()
            }
        } else {
            // Outside the mainland onComplete fires before the screen starts, unlike in the
            // mainland branches.
            loginCallback?.onComplete()
            if (AccountUIApplication.isPhoneLoginEnabled()) {
                AccountRegisterActivity.startRegister(
                    activity, fromSource, true
                )
            } else {
                AccountLoginActivity.startWithExtras(activity, "", "", true)
            }
        }
    }

    fun launch(activity: Activity, from: String, callback: LoginFlowCallback?) {
        activityRef = WeakReference(activity)
        fromSource = from
        loginCallback = callback
        // An app type such as "huawei_x" forces every switch off before initData, so the helper
        // receives false for auth.
        val appType = AppConfig.meta().appType
        if (appType.contains("huawei")) {
            // 华为渠道关闭一键登录
            oneKeyAuthEnabled = false
            oneKeyBindEnabled = false
            oneKeyPhoneEnabled = false
        }
        initData()
    }

    fun startOneKeyBind(
        activity: Activity,
        oauthId: String,
        userId: String,
        token: String,
        force: Boolean,
        fromLogin: Boolean,
        bindCallback: ((String, Map<String, String>) -> Unit)?,
    ) {
        activityRef = WeakReference(activity)
        // A non-empty oauthId selects the force-bind captcha scene and an empty one selects the
        // plain bind scene; only the binder-screen fallback uses the scene.
        val scene = if (oauthId.isNotEmpty()) CaptchaApi.CaptchaScene.SCENE_FORCE_BIND
        else CaptchaApi.CaptchaScene.SCENE_BIND
        // A false return or the helper's second callback opens the same binder screen, and the
        // first callback does nothing; bindCallback is passed to the helper unchanged.
        if (!SytaRexHelper.startOneKeyBind(
                activity,
                oauthId,
                userId,
                token,
                force,
                fromLogin,
                { },
                {
                    AccountBinderActivity.start(
                        activity,
                        oauthId,
                        userId,
                        token,
                        scene,
                        force,
                        fromLogin,
                    )
                },
                oneKeyBindActionListener,
                bindCallback
            )
        ) {
            AccountBinderActivity.start(
                activity,
                oauthId,
                userId,
                token,
                scene,
                force,
                fromLogin,
            )
        }
    }

    fun startSytaRex(activity: Activity) {
        activityRef = WeakReference(activity)
        // Passes true for the third argument, where jumpLoginByLocal passes false; a false return
        // or the second callback opens a blank login screen.
        if (!SytaRexHelper.startSytaRex(
                activity,
                oneKeyAuthEnabled,
                true,
                { },
                { AccountLoginActivity.startBlank(activity) },
                oneKeyActionListener
            )
        ) {
            AccountLoginActivity.startBlank(activity)
        }
    }
}
