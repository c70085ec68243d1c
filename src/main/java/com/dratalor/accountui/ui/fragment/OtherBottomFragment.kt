/*
 * Shows a login-method picker with DingTalk, WeChat, QQ and phone buttons, as a bottom sheet or,
 * on a landscape tablet or when requested, as a centered dialog. The chainable setters write each
 * flag both to the instance and to a companion-object copy, and onCreateDialog reads the copies
 * back, so the intended order is create(), then setters, then show. Every login button first
 * passes a repeat-click guard and then needs the agreement checkbox, whose state is kept in
 * AccountStartUtil.oneKeyPhoneEnabled. If the box is clear, a PrivacyAffirmDialog asks for consent
 * and, on agreement, ticks the box and continues the same login.
 */
package com.dratalor.accountui.ui.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.pelnemex.common.event.LiveEventBus
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountFragmentBottomOtherLoginBinding
import com.dratalor.accountui.AccountUIApplication
import com.dratalor.accountui.ui.activity.AccountLoginActivity
import com.dratalor.accountui.util.AccountStartUtil
import com.dratalor.accountui.util.ClickGuard
import com.dratalor.accountui.util.bindPhoneAfterAuthLogin
import accountevent.AccountEvents
import login.DingTalkLoginManager
import login.QqLoginManager
import login.WechatLoginManager
import policy.LoginTextProvider
import login.ActivityResultHelper
import app.channel.ChannelSettings
import app.login.LocalizedResources
import app.login.isLandscapeTablet

class OtherBottomFragment : BottomSheetDialogFragment() {
    private var dismissListener: (() -> Unit)? = null
    /**
     * Besides finishing the host activity on dismissal, this flag decides whether observeViewModel
     * subscribes to the primary-account-unbind event.
     */
    private var finishOnDismiss: Boolean = false
    private var hidePhoneLogin: Boolean = false
    private var hideWechatLogin: Boolean = false
    private var localized: Boolean = false
    /**
     * Picks which screen phone login opens, and also hides the last-used tip for the "quicklogin"
     * channel.
     */
    private var newLoginFlow: Boolean = false

    /**
     * Unlike the flags above, this has no companion copy, so it lives only on this instance.
     */
    private var centerDialog: Boolean = false
    /**
     * Set in onCreateDialog from the current context, so it is false until the dialog exists.
     */
    private var isTablet: Boolean = false
    private lateinit var viewBinding: WxaccountFragmentBottomOtherLoginBinding


    private val checkBoxClickListener = View.OnClickListener { toggleCheckBox() }
    private val dingTalkClickListener = View.OnClickListener { view -> onDingTalkClick(view) }
    private val wechatClickListener = View.OnClickListener { onWechatClick(it) }
    private val qqClickListener = View.OnClickListener { onQqClick(it) }
    private val phoneClickListener = View.OnClickListener { onPhoneClick(it) }


    /**
     * Each of the five flag setters writes the companion copy as well as the field, because
     * onCreateDialog replaces the field with that copy.
     */
    fun setFinishOnDismiss(value: Boolean): OtherBottomFragment {
        this.finishOnDismiss = value
        finishOnDismissDefault = value
        return this
    }


    fun setHidePhoneLogin(value: Boolean): OtherBottomFragment {
        this.hidePhoneLogin = value
        hidePhoneLoginDefault = value
        return this
    }


    fun setHideWechatLogin(value: Boolean): OtherBottomFragment {
        this.hideWechatLogin = value
        hideWechatLoginDefault = value
        return this
    }


    fun setLocalized(value: Boolean): OtherBottomFragment {
        this.localized = value
        localizedDefault = value
        return this
    }


    fun setNewLoginFlow(value: Boolean): OtherBottomFragment {
        this.newLoginFlow = value
        newLoginFlowDefault = value
        return this
    }


    /**
     * The listener is held only on this instance and is not restored from the companion object.
     */
    fun setDismissListener(listener: () -> Unit): OtherBottomFragment {
        this.dismissListener = listener
        return this
    }


    fun setCenterDialog(value: Boolean): OtherBottomFragment {
        this.centerDialog = value
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a context, the plain superclass dialog is returned and the companion defaults
        // and isTablet are not applied.
        if (context == null) {
            return super.onCreateDialog(savedInstanceState)
        }
        this.isTablet = isLandscapeTablet(requireContext())
        // Overwrites the fields with the shared copies, so the last value set through any
        // instance's setter, or the reset in create(), wins.
        this.finishOnDismiss = finishOnDismissDefault
        this.hidePhoneLogin = hidePhoneLoginDefault
        this.hideWechatLogin = hideWechatLoginDefault
        this.localized = localizedDefault
        this.newLoginFlow = newLoginFlowDefault
        // isTablet must be set before this check. A centered dialog is an AppCompatDialog with
        // gravity CENTER; otherwise a BottomSheetDialog gets the sheet animation.
        val dialog = if (isCenteredDialog()) {
            AppCompatDialog(requireContext(), R.style.AccountBottomSheetDialog).apply {
                window?.attributes?.gravity = Gravity.CENTER
            }
        } else {
            BottomSheetDialog(requireContext(), R.style.AccountBottomSheetDialog).apply {
                window?.attributes?.windowAnimations = R.style.AccountBottomSheetAnimation
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The dialog, and so the restored flags, exist before this runs, so observeViewModel and
        // initView see the final values of finishOnDismiss, hidePhoneLogin and the other flags.
        this.viewBinding = WxaccountFragmentBottomOtherLoginBinding.inflate(inflater)
        observeViewModel()
        initView()
        return viewBinding.root
    }

    /**
     * The listener runs before the activity is finished, and it runs even when finishOnDismiss is
     * false.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
        if (finishOnDismiss) {
            activity?.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Only a BottomSheetDialog wraps the root in a container that carries a
        // BottomSheetBehavior, so the centered AppCompatDialog must skip the height adjustment.
        if (!isCenteredDialog()) {
            adjustBottomSheetHeight()
        }
    }

    private fun observeViewModel() {
        // The handler passes the event to bindPhoneAfterAuthLogin, and the fragment dismisses
        // itself when that completes.
        if (finishOnDismiss) {
            LiveEventBus.get().with("account_primary_account_unbind", AccountEvents.PrimaryUnbindEvent::class.java)
                .myObserve(this) { onPrimaryAccountUnbind(it) }
        }
        // Results arriving here close the picker only when they are a PrimaryUnbindEvent.
        ActivityResultHelper.observe(this) { onLoginStateChanged(it) }
    }

    private fun initView() {
        viewBinding.apply {
            ivClose.setOnClickListener { dismissAllowingStateLoss() }
            ivCheckBox.setOnClickListener(checkBoxClickListener)
            layoutAccountAuth.ivDingtalk.setOnClickListener(dingTalkClickListener)
            layoutAccountAuth.ivWechat.setOnClickListener(wechatClickListener)
            layoutAccountAuth.ivQq.setOnClickListener(qqClickListener)
            layoutAccountAuth.ivPhone.setOnClickListener(phoneClickListener)
            // WeChat needs both the local flag and the application switch; phone depends only on
            // the local flag; DingTalk and QQ depend only on the application switches.
            layoutAccountAuth.rlWechat.isVisible = !hideWechatLogin && AccountUIApplication.isWechatShown()
            layoutAccountAuth.rlDingtalk.isVisible = AccountUIApplication.isDingTalkShown()
            layoutAccountAuth.rlQq.isVisible = AccountUIApplication.isQqShown()
            layoutAccountAuth.rlPhone.isVisible = !hidePhoneLogin

            // Inside the apply block, the else branch reads the fragment's own resources, because
            // the local val being declared is not yet in scope in its own initializer.
            val resources = if (localized && context != null) {
                LocalizedResources.getSimplifiedChineseResources(requireContext())
            } else {
                resources
            }

            // All four strings below come from the chosen resources, so localized switches the
            // title, the policy text and every last-time tip together.
            val agreementRes = resources.getString(R.string.account_policy)
            val lastTimeText = resources.getString(R.string.account_login_last_time)

            tvTitle.text = resources.getString(R.string.account_other_login)
            layoutAccountAuth.lttWechatTip.setLastTimeText(lastTimeText)
            layoutAccountAuth.lttDingtalkTip.setLastTimeText(lastTimeText)
            layoutAccountAuth.lttQqTip.setLastTimeText(lastTimeText)
            layoutAccountAuth.lttPhoneTip.setLastTimeText(lastTimeText)

            LoginTextProvider.showPolicyWithLink(activity, tvPolicy, agreementRes)
            updateLoginTips()
            syncCheckBoxState()
        }

    }

    // Marks the login method that was used last time
    private fun updateLoginTips() {
        // All four tips are first made invisible, which keeps their layout space, and then at most
        // one is shown. For example, channel "quicklogin" with newLoginFlow true shows none, and
        // an unknown channel also shows none.
        viewBinding.layoutAccountAuth.apply {
            lttWechatTip.isInvisible = true
            lttDingtalkTip.isInvisible = true
            lttQqTip.isInvisible = true
            lttPhoneTip.isInvisible = true

            when (ChannelSettings.channel) {
                "wechat" -> lttWechatTip.isVisible = true
                "qq" -> lttQqTip.isVisible = true
                "dingding" -> lttDingtalkTip.isVisible = true
                "phonepassword", "verificationcode" -> lttPhoneTip.isVisible = true
                "quicklogin" -> if (!newLoginFlow) {
                    lttPhoneTip.isVisible = true
                }
            }
        }
    }

    private fun syncCheckBoxState() {
        // The checkbox mirrors a shared AccountStartUtil value, so a new instance starts with
        // whatever a previous picker or consent dialog left there.
        viewBinding.ivCheckBox.isSelected = AccountStartUtil.oneKeyPhoneEnabled
    }


    private fun adjustBottomSheetHeight() {
        val rootView = viewBinding.root

        // The root's parent is the sheet container that holds the BottomSheetBehavior.
        val view: View = rootView.parent as View
        val behavior = BottomSheetBehavior.from(view)
        // Measuring with UNSPECIFIED gives the full content height, and using it as peekHeight
        // makes the collapsed sheet show the whole picker.
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        behavior.peekHeight = rootView.measuredHeight
        val layoutParams = view.layoutParams as CoordinatorLayout.LayoutParams
        // Reassigning layoutParams is what makes the container apply the changed gravity.
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        view.layoutParams = layoutParams
    }


    private fun isCenteredDialog(): Boolean {
        return isTablet || centerDialog
    }

    private fun toggleCheckBox() {
        viewBinding.ivCheckBox.let {
            // Clearing the box also clears oneKeyBindEnabled and oneKeyAuthEnabled, but ticking it
            // leaves those two unchanged.
            it.isSelected = !it.isSelected
            AccountStartUtil.oneKeyPhoneEnabled = viewBinding.ivCheckBox.isSelected
            if (!AccountStartUtil.oneKeyPhoneEnabled) {
                AccountStartUtil.oneKeyBindEnabled = false
                AccountStartUtil.oneKeyAuthEnabled = false
            }
        }
    }

    private fun onDingTalkClick(view: View) {
        // The repeat-click check comes first, so a rejected click neither shows the consent dialog
        // nor starts a login.
        if (ClickGuard.checkRepeatClick(view.context, true)) {
            return
        }
        if (!isAgreementChecked()) {
            // On agreement, setting the flag and then calling syncCheckBoxState keeps the visible
            // checkbox equal to the shared value before the login starts, so the next click skips
            // the dialog.
            PrivacyAffirmDialog.FACTORY.resetAndCreate()
                .setCentered(centerDialog)
                .setOnAgreeListener {
                    AccountStartUtil.oneKeyPhoneEnabled = true
                    syncCheckBoxState()
                    launchDingTalkLogin()
                }
                .show(parentFragmentManager, "")
            return
        }
        launchDingTalkLogin()
    }

    /**
     * Returns the checkbox selection. When it is clear, it also hides the soft keyboard from the
     * activity window, on API 23 and above only, before the consent dialog appears.
     */
    private fun isAgreementChecked(): Boolean {
        viewBinding.let {
            return if (it.ivCheckBox.isSelected) {
                true
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity?.apply {
                        val inputMethodManager =
                            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(
                            this.window.decorView.windowToken,
                            0
                        )
                    }
                }
                false
            }
        }

    }

    private fun onWechatClick(view: View) {
        if (ClickGuard.checkRepeatClick(view.context, true)) {
            return
        }
        if (!isAgreementChecked()) {
            PrivacyAffirmDialog.FACTORY.resetAndCreate()
                .setCentered(centerDialog)
                .setOnAgreeListener {
                    AccountStartUtil.oneKeyPhoneEnabled = true
                    syncCheckBoxState()
                    launchWechatLogin()
                }
                .show(parentFragmentManager, "")
            return
        }
        launchWechatLogin()
    }

    private fun onQqClick(view: View) {
        if (ClickGuard.checkRepeatClick(view.context, true)) {
            return
        }
        if (!isAgreementChecked()) {
            PrivacyAffirmDialog.FACTORY.resetAndCreate()
                .setCentered(centerDialog)
                .setOnAgreeListener {
                    AccountStartUtil.oneKeyPhoneEnabled = true
                    syncCheckBoxState()
                    launchQqLogin()
                }
                .show(parentFragmentManager, "")
            return
        }
        launchQqLogin()
    }

    private fun launchDingTalkLogin() {
        // If the fragment is detached, nothing happens. Unlike phone login, the picker stays open
        // after starting.
        activity?.let { activity ->
            DingTalkLoginManager.startLogin(activity)
        }
    }

    private fun launchWechatLogin() {
        activity?.let { activity ->
            WechatLoginManager.startLogin(activity)
        }
    }

    private fun launchQqLogin() {
        activity?.let { activity ->
            QqLoginManager.startLogin(activity)
        }
    }

    /**
     * This follows the same steps as the other three buttons, and it is the only one that also
     * passes localized to the consent dialog.
     */
    private fun onPhoneClick(view: View) {
        if (ClickGuard.checkRepeatClick(view.context, true)) {
            return
        }
        if (!isAgreementChecked()) {
            PrivacyAffirmDialog.FACTORY.resetAndCreate()
                .setCentered(centerDialog)
                .setLocalized(localized)
                .setOnAgreeListener {
                    AccountStartUtil.oneKeyPhoneEnabled = true
                    syncCheckBoxState()
                    launchPhoneLogin()
                }
                .show(parentFragmentManager, "")
            return
        }
        launchPhoneLogin()
    }

    private fun launchPhoneLogin() {
        // The picker is dismissed only after the phone screen has been started, and only when an
        // activity is present. newLoginFlow picks AccountLoginActivity.startBlank over
        // AccountStartUtil.startSytaRex.
        activity?.let { act ->
            if (newLoginFlow) AccountLoginActivity.startBlank(act)
            else AccountStartUtil.startSytaRex(act)
            dismissAllowingStateLoss()
        }
    }

    private fun onPrimaryAccountUnbind(event: AccountEvents.PrimaryUnbindEvent) {
        // The true argument and the dismiss callback go to bindPhoneAfterAuthLogin together with
        // the event.
        bindPhoneAfterAuthLogin(activity, event, true) {
            dismissAllowingStateLoss()
        }
    }

    private fun onLoginStateChanged(state: AccountEvents) {
        if (state is AccountEvents.PrimaryUnbindEvent) {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        // Values set through the builder methods, copied back into the fields in onCreateDialog
        private var localizedDefault = false
        private var hidePhoneLoginDefault = false
        private var hideWechatLoginDefault = false
        private var newLoginFlowDefault = false
        private var finishOnDismissDefault = false

        /**
         * Resets all five shared flags to false before building the instance, so settings from an
         * earlier picker do not leak in. Setters must be called after this, not before.
         */
        fun create(): OtherBottomFragment {
            finishOnDismissDefault = false
            hidePhoneLoginDefault = false
            hideWechatLoginDefault = false
            localizedDefault = false
            newLoginFlowDefault = false
            return OtherBottomFragment()
        }
    }
}
