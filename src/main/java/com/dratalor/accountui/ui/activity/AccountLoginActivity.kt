/*
 * Runs the account login screen. The companion launchers put method, account and home-page flag
 * into an intent, and initVariables copies them into the shared view model and a field.
 * initViewModel assigns the fragment helper, which initView then uses to show the mainland or
 * international login fragment. It also subscribes to the primary-unbind event, which marks login
 * as successful, starts phone or email binding and finishes the screen when binding is done. If
 * the screen is destroyed without that mark, onDestroy posts a LoginEvent whose type depends on
 * region.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import app.login.isMainlandChina
import app.startup.AppInitializer
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.safeStartActivity
import com.dratalor.account.main.databinding.WxaccountActivityAccountLoginBinding
import com.dratalor.accountui.util.bindEmailAfterAuthLogin
import com.dratalor.accountui.util.bindPhoneAfterAuthLogin
import account.viewmodel.AccountInfoViewModel
import accountevent.AccountEvents.LoginEvent
import accountevent.AccountEvents.PrimaryUnbindEvent
import login.ActivityResultHelper
import helper.ActivityAnimUtils
import helper.FragmentHelper
import statusbar.StatusBarUtil
import login.LoginDispatcher

class AccountLoginActivity : BaseAccountActivity<WxaccountActivityAccountLoginBinding>() {

    /**
     * Accessing this before initViewModel assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentHelper: FragmentHelper

    private val accountInfoViewModel by viewModels<AccountInfoViewModel>()

    private var isHomePage = false

    /**
     * 是否为大陆地区
     */
    private val isMainland = isMainlandChina()


    companion object {
        private const val TAG = "AccountLoginActivity"
        private const val EXTRA_METHOD = "extra_method"
        private const val EXTRA_ACCOUNT = "extra_account"
        private const val EXTRA_HOME_PAGE = "extra_home_page"
        // Lives in the companion, so it is shared by every instance of this activity.
        // initViewModel resets it so that an earlier screen's success cannot suppress the
        // LoginEvent in onDestroy.
        private var isLoginSuc = false

        fun startBlank(context: Context) {
            // Passes empty strings rather than null, so the view model gets "" as its method and
            // the mainland fragment opens in its non-password mode.
            startWithExtras(context, "", "", false)
        }

        /**
         * @param context
         * @param method 登录方式
         * @param account 账号
         */
        fun startWithAccount(context: Context, method: String? = null, account: String? = null) {
            startWithExtras(context, method, account, false)
        }

        fun startWithExtras(
            context: Context,
            method: String?,
            account: String?,
            isHomePage: Boolean
        ) {
            val intent = Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_METHOD, method)
                putExtra(EXTRA_ACCOUNT, account)
                putExtra(EXTRA_HOME_PAGE, isHomePage)
            }
            context.safeStartActivity(intent)

        }
    }

    internal fun finishWithAnimation() {
        // The keyboard is hidden only on API 23 and above; older devices finish without hiding it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
        ActivityAnimUtils.finishActivity(this)
    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        accountInfoViewModel.account = intent.getStringExtra(EXTRA_ACCOUNT)
        accountInfoViewModel.loginMethod = intent.getStringExtra(EXTRA_METHOD)
        isHomePage = intent.getBooleanExtra(EXTRA_HOME_PAGE, false)

    }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)
        viewBinding.ivClose.setOnClickListener { onBackPressed() }
        // A home-page launch hides the close button unless auto update is on, and onBackPressed
        // then ignores back presses entirely.
        if (isHomePage && !AppInitializer.getInstance().isAutoUpdate) {
            viewBinding.ivClose.visibility = View.INVISIBLE
        } else {
            viewBinding.ivClose.visibility = View.VISIBLE
        }
        // For example, "phonepassword" on mainland gives showLoginFragment(true, true) and
        // "verificationcode" gives (true, false). The international path ignores the method.
        if (isMainland){
            //国内
            fragmentHelper.showLoginFragment(true, accountInfoViewModel.loginMethod == "phonepassword" || accountInfoViewModel.loginMethod == "emailpassword")
        }else{
            //国际
            fragmentHelper.showLoginFragment(false, false)
        }
    }

    override fun initViewModel() {
        isLoginSuc = false
        fragmentHelper = FragmentHelper(supportFragmentManager)
        LiveEventBus.get()
            .with("account_primary_account_unbind", PrimaryUnbindEvent::class.java)
            .myObserve(this) {
                // Set before binding starts, so leaving during binding still skips the LoginEvent
                // in onDestroy.
                isLoginSuc = true
                if (isMainland){
                    // The last argument is true only when the event's method is "emailpassword".
                    bindPhoneAfterAuthLogin(this, it,true, it.loginMethod=="emailpassword") {
                        finishWithAnimation()
                    }
                }else{
                    bindEmailAfterAuthLogin(this, it) {
                        finishWithAnimation()
                    }
                }
            }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is handed to LoginDispatcher before the superclass handling runs.
        LoginDispatcher.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Any visibility other than VISIBLE, including INVISIBLE, swallows the back press.
        if (viewBinding.ivClose.visibility != View.VISIBLE) {
            return
        }
        finishWithAnimation()
    }


    override fun onDestroy() {
        super.onDestroy()
        // On failure or cancel, mainland posts "verificationcode" and other regions post
        // "emailpassword", each with true as the first LoginEvent argument.
        if (!isLoginSuc){
            val type = if (isMainland){
                "verificationcode"
            }else{
                "emailpassword"
            }
            ActivityResultHelper.post(LoginEvent(true, type))
        }
    }

    override fun initData() {
        // Any event on this channel closes the screen through the same keyboard-hiding, animated
        // finish.
        LiveEventBus.get().with("account_same_close").myObserve(this) {
            finishWithAnimation()
        }

    }


}
