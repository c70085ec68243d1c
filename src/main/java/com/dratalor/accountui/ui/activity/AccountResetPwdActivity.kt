/*
 * Runs a two-step password reset in which a captcha verification fragment and a new-password
 * fragment share one container and only one is visible at a time. If the launch intent carries
 * both a user id and a token, the page goes straight to the new-password step and marks it as a
 * cipher update. Otherwise it starts with captcha verification. When the captcha fragment's view
 * model publishes user info, the activity passes that token and user id on and swaps the
 * fragments. The lateinit fragment fields are assigned in initViewModel and must be set before
 * onAttachedToWindow reads them, or Kotlin throws.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.pelnemex.common.safeStartActivity
import com.dratalor.account.main.databinding.WxaccountActivityAccountResetPwdBinding
import com.dratalor.accountui.ui.fragment.ResetCaptchaVerifyFragment
import com.dratalor.accountui.ui.fragment.ResetNewPwdFragment
import res.Ids
import helper.ActivityAnimUtils
import statusbar.StatusBarUtil
import app.base.ApplicationViewModel

/**
 * 重置密码页面
 */
class AccountResetPwdActivity : BaseAccountActivity<WxaccountActivityAccountResetPwdBinding>() {

    /**
     * An empty string means the value was not supplied; initViewModel needs both values non-empty
     * to skip the captcha step.
     */
    private var userId: String = ""
    private var token: String = ""

    private lateinit var captchaVerifyFragment: ResetCaptchaVerifyFragment
    private lateinit var resetNewPwdFragment: ResetNewPwdFragment

    private lateinit var viewModel: ApplicationViewModel

    companion object {

        /**
         * 打开此页面
         */
        fun start(
            context: Context,
            userId: String,
            token: String
        ) {
            // These extra keys must match the ones read back in initVariables.
            val intent = Intent(context, AccountResetPwdActivity::class.java)
            intent.putExtra("extra_user_id", userId)
            intent.putExtra("extra_token", token)
            context.safeStartActivity(intent)
        }
    }

    /**
     * The close button and back press both exit through this method, so both leave the page the
     * same way.
     */
    private fun finishWithAnimation() {
        closeKeyBord()
        ActivityAnimUtils.finishActivity(this)
    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        // A missing extra becomes an empty string, which sends the user to the captcha step.
        userId = intent.getStringExtra("extra_user_id") ?: ""
        token = intent.getStringExtra("extra_token") ?: ""
    }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)
        viewBinding.ivClose.setOnClickListener {
            finishWithAnimation()
        }
    }

    override fun initData() {

    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[ApplicationViewModel::class.java]

        supportFragmentManager.beginTransaction().let { transaction ->
            var fragment = supportFragmentManager.findFragmentByTag("ResetCaptchaVerifyFragment")
            if (fragment != null) {
                captchaVerifyFragment = fragment as ResetCaptchaVerifyFragment
            } else {
                captchaVerifyFragment = ResetCaptchaVerifyFragment()
                transaction.add(
                    Ids.fragmentContainer,
                    captchaVerifyFragment,
                    "ResetCaptchaVerifyFragment"
                )
            }

            fragment = supportFragmentManager.findFragmentByTag("ResetNewPwdFragment")
            if (fragment != null) {
                resetNewPwdFragment = fragment as ResetNewPwdFragment
            } else {
                resetNewPwdFragment = ResetNewPwdFragment()
                transaction.add(
                    Ids.fragmentContainer,
                    resetNewPwdFragment,
                    "ResetNewPwdFragment"
                )
            }

            // For example, start(ctx, "42", "abc") opens the new-password fragment directly, while
            // an empty token shows the captcha fragment first.
            if (userId.isNotEmpty() && token.isNotEmpty()) {
                resetNewPwdFragment.setUserId(userId)
                resetNewPwdFragment.setToken(token)
                resetNewPwdFragment.setCipherUpdate(true)
                // commitAllowingStateLoss lets the commit go through after state is saved, but the
                // visibility change can be lost if the activity is restored.
                transaction.hide(captchaVerifyFragment)
                    .show(resetNewPwdFragment)
                    .commitAllowingStateLoss()
            } else {
                transaction.hide(resetNewPwdFragment)
                    .show(captchaVerifyFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is tied to this activity's lifecycle, and each emission moves the page to
        // the new-password step. The token is always replaced, but a null user_id keeps whatever
        // user id the fragment already had.
        captchaVerifyFragment.accountViewModel.userInfoResult.observe(this) {
            captchaVerifyFragment.hideCaptchaKeyboard()
            resetNewPwdFragment.setToken(it.api_token)
            it.user_id?.let { userId ->
                resetNewPwdFragment.setUserId(userId)
            }

            supportFragmentManager.beginTransaction()
                .hide(captchaVerifyFragment)
                .show(resetNewPwdFragment)
                .commitAllowingStateLoss()
            resetNewPwdFragment.showSoftKeyboard()
        }
    }

    /**
     * Back leaves the whole page rather than returning to the captcha step, because no transaction
     * here is added to the back stack.
     */
    override fun onBackPressed() {
        finishWithAnimation()
    }
}
