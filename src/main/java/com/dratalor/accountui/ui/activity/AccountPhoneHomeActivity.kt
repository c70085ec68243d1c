/*
 * Shows the phone-login entry screen. The user must tick a privacy checkbox before going on to
 * phone login, or can open a bottom sheet of other login options. The checkbox state is mirrored
 * into AccountStartUtil.oneKeyBindEnabled and read back by refreshView after the privacy dialog
 * agrees or the bottom sheet closes, so the flag and the box stay in step. The screen closes on
 * "account_same_close", which its own close button also posts so other observers close too. A
 * primary-unbind event also closes it once phone binding finishes, unless the login method was
 * "emailpassword".
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextPaint
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.startup.AppInitializer
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.safeStartActivity
import com.dratalor.account.main.databinding.WxaccountActivityAccountPhoneHomeBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.fragment.OtherBottomFragment
import com.dratalor.accountui.ui.fragment.PrivacyAffirmDialog
import com.dratalor.accountui.util.AccountStartUtil
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.bindPhoneAfterAuthLogin
import accountevent.AccountEvents
import app.channel.ChannelSettings
import statusbar.StatusBarUtil
import login.LoginDispatcher
import policy.LoginTextProvider

class AccountPhoneHomeActivity : BaseAccountActivity<WxaccountActivityAccountPhoneHomeBinding>() {
    /**
     * Read from the launching intent. When true and auto update is off, the close button is
     * hidden, and because onBackPressed checks that visibility, back is disabled too.
     */
    private var isHomePage = false

    override fun initViewModel() {

    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        isHomePage = intent.getBooleanExtra(EXTRA_HOME_PAGE, false)

    }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)

        // Posts the shared close event before finishing, so other screens observing it close as
        // well, and this one's own observer finishes it again.
        viewBinding.ivClose.setOnClickListener {
            LiveEventBus.get().with("account_same_close").postValue("")
            finishWithAnimation()
        }

        if (isHomePage && !AppInitializer.getInstance().isAutoUpdate) {
            viewBinding.ivClose.visibility = View.INVISIBLE
        } else {
            viewBinding.ivClose.visibility = View.VISIBLE
        }

        viewBinding.tvLoginPhone.setOnClickListener {
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            if (!checkBoxChecked()) {
                // With the box unticked, the dialog shows instead of navigating. On agree, the
                // flag is set, refreshView ticks the box, and login opens.
                PrivacyAffirmDialog.FACTORY.resetAndCreate()
                    .setOnAgreeListener {
                        AccountStartUtil.oneKeyBindEnabled = true
                        refreshView()
                        AccountLoginActivity.startBlank(it.context)
                    }
                    .show(supportFragmentManager, "")
                return@setOnClickListener
            }
            AccountLoginActivity.startBlank(it.context)
        }

        viewBinding.tvLoginOther.setOnClickListener {
            if (ClickGuard.isRepeatedClick()) return@setOnClickListener
            OtherBottomFragment.create()
                .setHidePhoneLogin(true)
                .setDismissListener { refreshView() }
                .show(supportFragmentManager, "")
        }
        LoginTextProvider.bindPolicy(this, viewBinding.tvPolicy)

        // Unticking also clears oneKeyPhoneEnabled and oneKeyAuthEnabled. Ticking only sets
        // oneKeyBindEnabled and does not restore the other two.
        viewBinding.ivCheckBox.setOnClickListener {
            viewBinding.ivCheckBox.isSelected = !viewBinding.ivCheckBox.isSelected
            AccountStartUtil.oneKeyBindEnabled = viewBinding.ivCheckBox.isSelected
            if (!AccountStartUtil.oneKeyBindEnabled) {
                AccountStartUtil.oneKeyPhoneEnabled = false
                AccountStartUtil.oneKeyAuthEnabled = false
            }
        }
        // Posted so it runs after layout, when ivLogo and tvLoginPhone report real widths rather
        // than zero.
        viewBinding.tvSlogan.post { initLogoSlogan() }
        refreshView()

        val loginType = ChannelSettings.channel
        // The phone tip is only ever made visible here, for these two channel values; otherwise it
        // keeps its layout default.
        if (loginType == "verificationcode" || loginType == "phonepassword") {
            viewBinding.lttPhoneTip.visibility = View.VISIBLE
        }

        viewBinding.lttOtherTip.visibility = if (ChannelSettings.isOtherTipShown) View.VISIBLE else View.GONE
    }

    /**
     * Returns the box state. When unticked, it also hides the soft keyboard, on API 23 and above
     * only.
     */
    private fun checkBoxChecked(): Boolean {
        if (!viewBinding.ivCheckBox.isSelected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val imm: InputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            }
            return false
        }
        return true
    }

    private fun initLogoSlogan() {
        try {
            viewBinding.apply {
                if (AccountUIApplication.getLogoResourceId() != 0) {
                    ivLogo.setImageResource(AccountUIApplication.getLogoResourceId())
                } else {
                    ivLogo.setImageResource(applicationInfo.icon)
                }

                if (AccountUIApplication.getSloganResId() != 0) {
                    tvSlogan.setText(AccountUIApplication.getSloganResId())
                }

                // Uses the smaller of the view width and the drawable's natural width. For
                // example, a 300 px view with a 200 px drawable gives 200; a slogan measuring 250
                // px exceeds that, so it takes the login button's width with justify off.
                var width = ivLogo.width.coerceAtMost(ivLogo.drawable.intrinsicWidth)
                val loginButtonWidth = tvLoginPhone.width

                val textPaint = TextPaint()
                textPaint.textSize = tvSlogan.textSize

                // Slogan wider than the logo: stretch it to the login button's width
                if (textPaint.measureText(tvSlogan.text as String) > width) {
                    tvSlogan.setTextJustifyAlign(false)
                    width = loginButtonWidth
                } else {
                    tvSlogan.setTextJustifyAlign(true)
                }

                val layoutParams = tvSlogan.layoutParams
                // Mutates the existing params without calling setLayoutParams, relying on the
                // pending layout pass to apply the width.
                layoutParams.width = width
            }

        } catch (e: Exception) {
        }
    }

    override fun initData() {
        LiveEventBus.get().with("account_same_close").myObserve(this) {
            finishWithAnimation()
        }
        LiveEventBus.get().with("account_primary_account_unbind", AccountEvents.PrimaryUnbindEvent::class.java)
            .myObserve(this) {
                // Email-password logins are ignored. For any other method, phone binding runs and
                // the screen finishes in its callback.
                if (it.loginMethod == "emailpassword") return@myObserve
                bindPhoneAfterAuthLogin(this@AccountPhoneHomeActivity, it) {
                    finishWithAnimation()
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to LoginDispatcher first, before the base activity handles them.
        LoginDispatcher.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does not call super, so back does nothing while the close button is invisible.
     */
    override fun onBackPressed() {
        if (viewBinding.ivClose.visibility == View.VISIBLE) {
            finishWithAnimation()
        }
    }

    private fun finishWithAnimation() {
        finish()
    }

    private fun refreshView() {
        // Pulls the checkbox state from the shared flag, which the privacy dialog or the
        // other-login sheet may have changed.
        viewBinding.ivCheckBox.isSelected = AccountStartUtil.oneKeyBindEnabled
    }

    companion object {
        private const val EXTRA_HOME_PAGE = "extra_home_page"
        fun start(context: Context, isHomePage: Boolean) {
            val starter = Intent(context, AccountPhoneHomeActivity::class.java)
            starter.putExtra(EXTRA_HOME_PAGE, isHomePage)
            context.safeStartActivity(starter)
        }
    }
}
