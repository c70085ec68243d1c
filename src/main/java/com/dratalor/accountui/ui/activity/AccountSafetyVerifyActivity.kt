/*
 * Runs a two-step safety check in which one fragment sends a captcha to the account and a second
 * fragment verifies it, both in one container with only one visible at a time. When the send
 * fragment's view model reports that a captcha was sent, the page shows a toast, starts the verify
 * fragment's countdown and swaps the fragments. When the verify fragment's view model reports a
 * result, the activity returns RESULT_OK with the scene in the result intent and finishes. Callers
 * build the launch intent with createIntent, and the outcome comes back only through setResult.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.common.util.ToastUtil
import com.dratalor.account.main.databinding.WxaccountActivityAccountBinderBinding
import com.dratalor.accountui.ui.fragment.SafetyVerifyFragment
import com.dratalor.accountui.ui.fragment.SendCaptchaFragment
import res.Ids
import res.StringRes
import app.startup.AppInitializer
import helper.ActivityAnimUtils
import statusbar.StatusBarUtil

/**
 * 安全验证页面
 */
class AccountSafetyVerifyActivity : BaseAccountActivity<WxaccountActivityAccountBinderBinding>() {

    private lateinit var userId: String
    private lateinit var account: String
    private lateinit var token: String
    /**
     * The scene is read back with getSerializableExtra, passed to both fragments and echoed in the
     * result intent so the caller can tell which check finished.
     */
    private lateinit var scene: CaptchaApi.CaptchaScene

    private lateinit var sendCaptchaFragment: SendCaptchaFragment
    private lateinit var safetyVerifyFragment: SafetyVerifyFragment

    companion object {

        /**
         * 创建此页面Intent
         */
        fun createIntent(
            context: Context,
            userId: String,
            account: String,
            token: String,
            scene: CaptchaApi.CaptchaScene
        ): Intent {
            val intent = Intent(context, AccountSafetyVerifyActivity::class.java)
            intent.putExtra("extra_user_id", userId)
            intent.putExtra("extra_account", account)
            intent.putExtra("extra_token", token)
            intent.putExtra("extra_scene", scene)
            return intent
        }
    }

    private fun finishWithAnimation() {
        ActivityAnimUtils.finishActivity(this)
    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        // If a string extra is missing, the page closes through onBackPressed and the method
        // returns without reading the remaining extras.
        userId = intent.getStringExtra("extra_user_id") ?: run {
            onBackPressed()
            return
        }
        account = intent.getStringExtra("extra_account") ?: run {
            onBackPressed()
            return
        }
        token = intent.getStringExtra("extra_token") ?: run {
            onBackPressed()
            return
        }
        // The caller must supply a scene, because a null here fails the cast to the non-null type.
        scene = intent.getSerializableExtra("extra_scene") as CaptchaApi.CaptchaScene
    }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)
        viewBinding.ivClose.setOnClickListener {
            finishWithAnimation()
        }
        // Hiding the right-hand close icon leaves ivClose as the only close control.
        viewBinding.ivCloseRight.visibility = View.GONE
    }

    override fun initData() {

    }

    override fun initViewModel() {
        supportFragmentManager.beginTransaction().let { transaction ->
            var fragment = supportFragmentManager.findFragmentByTag("SendCaptchaFragment")
            if (fragment != null) {
                sendCaptchaFragment = fragment as SendCaptchaFragment
            } else {
                sendCaptchaFragment = SendCaptchaFragment.FACTORY.newInstance(
                    account,
                    scene
                )
                transaction.add(
                    Ids.fragmentContainer,
                    sendCaptchaFragment,
                    "SendCaptchaFragment"
                )
            }

            fragment = supportFragmentManager.findFragmentByTag("SafetyVerifyFragment")
            if (fragment != null) {
                safetyVerifyFragment = fragment as SafetyVerifyFragment
            } else {
                safetyVerifyFragment = SafetyVerifyFragment.newInstance(
                    userId,
                    account,
                    token,
                    scene
                )
                transaction.add(
                    Ids.fragmentContainer,
                    safetyVerifyFragment,
                    "SafetyVerifyFragment"
                )
            }

            // Every call resets the view to the send step, even when both fragments were restored.
            transaction.hide(safetyVerifyFragment).show(sendCaptchaFragment)
                .commitAllowingStateLoss()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each captchaSent emission moves the page forward, so this toast and countdown run again
        // on every resend.
        sendCaptchaFragment.captchaViewModel.captchaSent.observe(this) {
            ToastUtil.show(AppInitializer.getContext(), StringRes.sendSuccess)

            // The countdown starts on the verify fragment's own view model, just before that
            // fragment is shown.
            safetyVerifyFragment.captchaViewModel.startCountdown()

            supportFragmentManager.beginTransaction()
                .hide(sendCaptchaFragment)
                .show(safetyVerifyFragment)
                .commitAllowingStateLoss()
        }

        // The emitted value is not read, so any emission is treated as a successful verification.
        safetyVerifyFragment.verifyViewModel.verifyResult.observe(this) {
            val intent = Intent()
            intent.putExtra("extra_scene", scene)
            setResult(RESULT_OK, intent)
            // This uses plain finish(), unlike the close and back paths, which go through
            // ActivityAnimUtils.
            finish()
        }
    }

    /**
     * Back cancels the check without calling setResult.
     */
    override fun onBackPressed() {
        finishWithAnimation()
    }
}
