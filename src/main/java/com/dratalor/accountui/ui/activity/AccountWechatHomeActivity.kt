/*
 * Shows the WeChat login entry screen: a close button, a WeChat login button, an entry to other
 * login options, a privacy checkbox, and a logo with a slogan. The checkbox mirrors the shared
 * flag AccountStartUtil.oneKeyBindEnabled. refreshView copies that flag onto the checkbox in
 * onStart and again after the privacy dialog or the other-options sheet closes. WeChat login
 * starts only when the checkbox is selected; otherwise the privacy dialog asks first and ticks the
 * box on agree. Closing is broadcast on the "account_same_close" bus key, which this screen also
 * observes.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextPaint
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.login.SytaRexHelper
import app.startup.AppInitializer
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.safeStartActivity
import com.dratalor.account.main.databinding.WxaccountActivityAccountWechatHomeBinding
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
import login.WechatLoginManager
import policy.LoginTextProvider

class AccountWechatHomeActivity : BaseAccountActivity<WxaccountActivityAccountWechatHomeBinding>() {
    /**
     * Read from the launch intent; when true and auto update is off, the close button is hidden
     * and back does nothing.
     */
    private var isHomePage = false

    override fun initViewModel() {

    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        // Defaults to false when the extra is absent.
        isHomePage = intent.getBooleanExtra(EXTRA_HOME_PAGE, false)
    }

    override fun initView() {
        StatusBarUtil.setLightStatusBar(this, true)

        viewBinding.ivClose.setOnClickListener {
            // Posts the close event so other screens observing "account_same_close" finish as well
            // as this one.
            LiveEventBus.get().with("account_same_close").postValue("")
            finishWithAnimation()
        }
        // INVISIBLE keeps the button's space in the layout, and onBackPressed checks this same
        // visibility.
        if (isHomePage && !AppInitializer.getInstance().isAutoUpdate) {
            viewBinding.ivClose.visibility = View.INVISIBLE
        } else {
            viewBinding.ivClose.visibility = View.VISIBLE
        }
        viewBinding.llLoginWechat.setOnClickListener {
            // Repeated taps are dropped before any dialog or login starts.
            if (ClickGuard.checkRepeatClick(it.context, true)) return@setOnClickListener
            if (!checkBoxChecked()) {
                PrivacyAffirmDialog.FACTORY.resetAndCreate()
                    .setOnAgreeListener {
                        // The shared flag is set before refreshView so the checkbox is ticked
                        // before login starts.
                        AccountStartUtil.oneKeyBindEnabled = true
                        refreshView()
                        WechatLoginManager.startLogin(this)
                    }.show(supportFragmentManager, "")
            } else {
                WechatLoginManager.startLogin(this)
            }
        }

        viewBinding.tvLoginOther.setOnClickListener {
            if (ClickGuard.isRepeatedClick()) return@setOnClickListener
            OtherBottomFragment.create()
                .setHideWechatLogin(true)
                .setNewLoginFlow(AccountUIApplication.isInitialized() || !SytaRexHelper.isSdkPrepared())
                .setDismissListener { refreshView() }
                .show(supportFragmentManager, ""
                )
        }
        LoginTextProvider.bindPolicy(this, viewBinding.tvPolicy)
        viewBinding.ivCheckBox.setOnClickListener {
            viewBinding.ivCheckBox.isSelected = !viewBinding.ivCheckBox.isSelected
            // Unticking also clears the phone and auth one-key flags, while ticking sets only the
            // bind flag.
            AccountStartUtil.oneKeyBindEnabled = viewBinding.ivCheckBox.isSelected == true
            if (AccountStartUtil.oneKeyBindEnabled == false) {
                AccountStartUtil.oneKeyPhoneEnabled = false
                AccountStartUtil.oneKeyAuthEnabled = false
            }
        }
        // Posted so it runs after layout, when the logo and button widths used to size the slogan
        // are measured.
        viewBinding.tvSlogan.post { initLogoSlogan() }
        if (ChannelSettings.channel == "wechat") {
            viewBinding.lttWechatTip.visibility = View.VISIBLE
        }
        viewBinding.lttOtherTip.visibility =
            if (ChannelSettings.isLoginOptionEnabled(AccountUIApplication.isInitialized() || !SytaRexHelper.isSdkPrepared()))View.VISIBLE else View.GONE
    }

    override fun initData() {
        LiveEventBus.get().with("account_same_close")
            .myObserve(this, { finishWithAnimation() })

        LiveEventBus.get().with("account_primary_account_unbind", AccountEvents.PrimaryUnbindEvent::class.java)
            .myObserve(this) { event ->
                val type = event.loginMethod
                // Unbind events from email-password login are ignored; the others go through phone
                // binding, then this screen closes.
                if (type == "emailpassword") return@myObserve
                bindPhoneAfterAuthLogin(this, event) {
                    finishWithAnimation()
                }
            }
    }

    /**
     * 检查同意按钮是否被选中，若未被选中则收起软键盘
     */
    private fun checkBoxChecked(): Boolean {
        if (!viewBinding.ivCheckBox.isSelected) {
            //HIDE SOFT KEYBOARD
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            }
            return false
        }
        return true
    }

    /**
     * Falls back to the app icon when the logo id is 0, and keeps the layout's slogan text when
     * the slogan id is 0.
     */
    private fun initLogoSlogan() {
        try {
            val logoResourceId = AccountUIApplication.getLogoResourceId()
            when {
                logoResourceId != 0 -> {
                    viewBinding.ivLogo.setImageResource(logoResourceId)
                }
                else -> {
                    viewBinding.ivLogo.setImageResource(applicationInfo.icon)
                }
            }

            val titleResourceId = AccountUIApplication.getSloganResId()
            if (titleResourceId != 0) {
                viewBinding.tvSlogan.setText(titleResourceId)
            }

            val logoWidth = viewBinding.ivLogo.width
            val drawableWidth = viewBinding.ivLogo.drawable.intrinsicWidth
            // Takes the smaller of the logo view width and its drawable's intrinsic width, e.g. a
            // 240 px view and a 192 px drawable give 192.
            val sloganWidth =
                if (logoWidth < drawableWidth) logoWidth else drawableWidth // 选择最小图标值
            val wechatButtonWidth = viewBinding.llLoginWechat.width
            val paint = TextPaint().apply {
                textSize = viewBinding.tvSlogan.textSize
            }
            val sloganTextWidth = paint.measureText(viewBinding.tvSlogan.text as String)  //slogan文字宽度
            // 判断是否展示两侧对齐
            if (sloganTextWidth > sloganWidth) {
                viewBinding.tvSlogan.setTextJustifyAlign(false)
                viewBinding.tvSlogan.layoutParams.width = wechatButtonWidth
            } else {
                viewBinding.tvSlogan.setTextJustifyAlign(true)
                viewBinding.tvSlogan.layoutParams.width = sloganWidth
            }
        } catch (ex: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to LoginDispatcher first, then to the base class.
        LoginDispatcher.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // While the close button is hidden, back does nothing, so the home-page case cannot be
        // left with back.
        if (viewBinding.ivClose.visibility == View.VISIBLE) {
            finishWithAnimation()
        }
    }

    private fun finishWithAnimation() {
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Re-syncs the checkbox with the shared flag each time the screen becomes visible.
        refreshView()
    }

    private fun refreshView() {
        viewBinding.ivCheckBox.isSelected = AccountStartUtil.oneKeyBindEnabled == true
    }

    companion object {
        private const val EXTRA_HOME_PAGE = "extra_home_page"
        /**
         * Launches this screen with the home-page flag that controls the close button and back
         * handling.
         */
        fun start(context: Context, isHomePage: Boolean) {
            val intent = Intent(context, AccountWechatHomeActivity::class.java)
            intent.putExtra(EXTRA_HOME_PAGE, isHomePage)
            context.safeStartActivity(intent)
        }
    }
}
