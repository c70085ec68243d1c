/*
 * Holds the login UI's settings in one process-wide object, fills them through setters and copies
 * them into AppInitializer when start() runs. Call init() before start(): it keeps weak references
 * to the Application and attaches it to AppInitializer. start() then registers the user-update
 * callback, passes every flag to AppInitializer before initialize(), forwards a non-empty user id
 * and token to LoginTextProvider, and adds a session-expiry interceptor if the Application is
 * still reachable. Several flags go to AppInitializer setters with different names, so a field's
 * effect is decided by the setter it feeds in start(). The logo is chosen each time it is read,
 * based on region.
 */
package com.dratalor.accountui

import android.app.Application
import android.content.Context
import app.interceptor.SessionExpiredInterceptor
import app.login.isChineseLogin
import app.login.isMainlandChina
import http.HttpClientFactory
import app.startup.AppInitializer
import policy.LoginTextProvider
import com.pelnemex.common.business.api.AppConfig
import com.pelnemex.manager.UserUpdateManager
import com.dratalor.commondata.bean.BaseUserInfo
import java.lang.ref.WeakReference

object AccountUIApplication {

    /**
     * Weak references keep this object from holding the Application alive, so getApplication()
     * returns null once the Application has been collected.
     */
    private var application: WeakReference<Application?>? = null
    private var appContext: WeakReference<Context?>? = null


    private var channel: String? = null

    private var logoResId = 0
    private var defaultLogoResId = 0

    // 获取正确的Logo资源ID
    fun getLogoResourceId(): Int {
        // With no Application available, the region falls back to isMainlandChina(). For example,
        // a Chinese login with logoResId 5 gives 5, while logoResId 0 gives defaultLogoResId.
        val isMainlandLanguage = getApplication()?.let { isChineseLogin(it) }
            ?: isMainlandChina()

        // 如果选择了中国地区，并且设置了中国地区的logo，则使用中国logo
        return if (isMainlandLanguage && logoResId != 0) {
            logoResId
        } else {
            // 否则使用默认logo
            defaultLogoResId
        }
    }

    /**
     * Read once, when the object is first initialised, so AppConfig must be ready before anything
     * touches this object. start() passes it on as the splash flag.
     */
    private var isGoogle = AppConfig.meta().getAppType().contains("google")


    /**
     * 登录方式显示配置
     */
    // 是否显示钉钉登录
    private var dingTalkShown: Boolean = true
    // 是否显示微信登录
    private var wechatShown = true

    //是否显示用户协议勾选框
    private var showAgreement = true
    private var initialized = false
    private var solutionUrl: String = ""

    fun getSolutionUrl(): String {
        return solutionUrl
    }

    fun isDingTalkShown(): Boolean {
        return dingTalkShown
    }

    fun isWechatShown(): Boolean {
        return wechatShown
    }

    /**
     * 登录配置
     */
    // 是否启用社交登录
    private var socialLoginEnabled: Boolean = true

    // 是否启用手机号登录
    private var phoneLoginEnabled: Boolean = false

    // 是否启用邮箱登录
    private var emailLoginEnabled: Boolean = false

    // 缓存开关
    private var cacheEnabled = false

    fun setCacheEnabled(value: Boolean) {
        this.cacheEnabled = value
    }

    fun isSocialLoginEnabled(): Boolean {
        return socialLoginEnabled
    }

    fun isPhoneLoginEnabled(): Boolean {
        return phoneLoginEnabled
    }

    fun isEmailLoginEnabled(): Boolean {
        return emailLoginEnabled
    }

    /**
     * 标题栏配置
     */
    // 是否显示返回按钮
    private var showBack: Boolean = true

    private var sloganResId: Int = 0

    fun getSloganResId(): Int = sloganResId

    fun setSloganResId(value: Int) {
        this.sloganResId = value
    }

    //Logo
    private var showLogo: Boolean = false


    //是否已经初始化过一次
    fun isInitialized(): Boolean = initialized

    /**
     * 第三方登录配置
     */
    // 是否启用微信登录
    private var wechatLoginEnabled: Boolean = false

    fun isSytaRexEnabled(): Boolean = isSuperMode

    /**
     * 登录方式配置
     */
    // 是否启用短信验证码登录
    private var smsLoginEnabled: Boolean = false

    // 是否启用二维码登录
    private var qrLoginEnabled: Boolean = false

    //是否已经勾选隐私协议
    private var privacyAccepted: Boolean = false

    private var sytaRex: Boolean = false

    private var updateCheck: Boolean = true

    //用户ID
    private var userId: String? = null

    private var accessToken: String? = null

    fun isQqShown(): Boolean = qqShown

    //是否显示QQ登录
    private var qqShown: Boolean = false
    fun isSmsLoginEnabled(): Boolean = smsLoginEnabled
    fun isQrLoginEnabled(): Boolean = qrLoginEnabled
    fun isWechatLoginEnabled(): Boolean = wechatLoginEnabled
    private var logEnabled: Boolean = false

    fun setLogEnabled(value: Boolean) {
        this.logEnabled = value
    }

    /**
     * The stored value is passed to setCrashReport in start().
     */
    fun setCancelable(value: Boolean) {
        this.cancelable = value
    }

    fun setUserId(value: String?) {
        this.userId = value
    }

    fun setAccessToken(value: String?) {
        this.accessToken = value
    }

    fun setChannel(value: String?) {
        this.channel = value
    }


    private var cancelable: Boolean = true

    private var userUpdateListener: ((userInfo: BaseUserInfo) -> Unit)? = null

    private var isSuperMode = false

    /**
     * Returns this object through apply, so init(app).start() can be chained. It must run before
     * start(), because start() needs getApplication() to register the interceptor.
     */
    fun init(application: Application) = apply {
        this.application = WeakReference(application)
        this.appContext = WeakReference(application.applicationContext)
        AppInitializer.getInstance().attachApplication(application)
    }

    fun start(): AccountUIApplication {

        // Registered only if a listener was set. When none is set, UserUpdateManager keeps
        // whatever callback it already had.
        userUpdateListener?.let {
            UserUpdateManager.setUpdateCallback(it)
        }
        // Every setting is applied before initialize(). Values changed after start() reach
        // AppInitializer only when start() runs again.
        AppInitializer.getInstance().apply {
            setProId(channel)
            setFacebookEnabled(socialLoginEnabled)
            setSytaRex(sytaRex)
            setTest(cacheEnabled)
            setShowAgreement(showAgreement)
            setUpdateCheck(updateCheck)
            setAutoUpdate(showBack)
            setEggEnabled(showLogo)
            setSplashEnabled(isGoogle)
            setLoggingEnabled(isWechatShown())
            setAnalyticsEnabled(dingTalkShown)
            setPushEnabled(qqShown)
            // 未设置中国地区logo时使用默认logo
            setLogoResId(if (logoResId == 0) defaultLogoResId else logoResId)
            setSloganResId(sloganResId)
            setCrashReport(cancelable)
            setVipEnabled(logEnabled)
            setPrivacyAccepted(privacyAccepted)
        }.initialize()
        // A null or empty id is skipped, so LoginTextProvider keeps any value it held before. The
        // token below follows the same rule.
        userId?.apply {
            if (isNotEmpty()) {
                LoginTextProvider.setUserId(this)
            }
        }

        accessToken?.apply {
            if (isNotEmpty()) {
                LoginTextProvider.setAccessToken(this)
            }
        }

        // 注册会话过期拦截器
        getApplication()?.let { app ->
            HttpClientFactory.getInstance().addInterceptor(
                SessionExpiredInterceptor(app)
            )
        }
        return this
    }

    fun reset() {
        // Only tells AppInitializer that privacy was agreed. None of the stored settings here are
        // cleared.
        AppInitializer.getInstance().onPrivacyAgreed()
    }

    /**
     * 获取 Application
     */
    fun getApplication(): Application? = application?.get()
}
