/*
 * Shows a privacy-policy confirmation dialog. It appears centered on landscape tablets or when
 * forced, and otherwise as a bottom sheet sized to its content. Builder-style setters record the
 * options before the dialog is shown. Four of those flags are also copied into companion statics,
 * and onCreateDialog reads them back, so an instance created without the setters still gets them.
 * Agreeing may call SytaRexHelper.agreeAndLogin, then runs the agree callback and dismisses. Every
 * dismissal runs the dismiss callback and can finish the host activity.
 */
package com.dratalor.accountui.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.login.LocalizedResources
import app.login.SytaRexHelper
import app.login.isLandscapeTablet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountFragmentBottomPrivacyAffirmBinding
import policy.LoginTextProvider

/**
 * @Description: 隐私政策弹窗
 */
class PrivacyAffirmDialog : BottomSheetDialogFragment() {
    /**
     * These statics are shared by the whole process and hold only the last values written, so two
     * dialogs with different options overwrite each other's flags.
     */
    companion object FACTORY {
        private var sFinishOnDismiss = false
        private var sSaveOnAgree = false
        private var sPolicyLinkEnabled = false
        private var sLocalized = false

        /**
         * Clears every static flag before building, so options from an earlier dialog do not carry
         * over; setters must be called after this to take effect.
         */
        fun resetAndCreate():PrivacyAffirmDialog{
            sFinishOnDismiss = false
            sSaveOnAgree = false
            sPolicyLinkEnabled = false
            sLocalized = false
            return PrivacyAffirmDialog()
        }
    }

    private lateinit var viewBinding : WxaccountFragmentBottomPrivacyAffirmBinding
    private var isLargeScreen : Boolean = false
    private var forceCentered : Boolean = false

    private var finishOnDismiss : Boolean = false
        set(value) {
            field = value
            sFinishOnDismiss = value
        }

    private var saveOnAgree : Boolean = false
            set(value) {
                field = value
                sSaveOnAgree = value
            }
    private var policyLinkEnabled : Boolean = false
        set(value) {
            field = value
            sPolicyLinkEnabled = value
        }

    private var localized : Boolean = false
        set(value) {
            field = value
            sLocalized = value
        }

    private var onAgreeListener: (() -> Unit)? = null

    private var onDismissListener: (() -> Unit)? = null


    /**
     * Without a context this returns the default dialog and restores no flags; otherwise the flags
     * are set here, before onCreateView and onStart read them.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if(context == null){
            return super.onCreateDialog(savedInstanceState)
        }
        isLargeScreen = isLandscapeTablet(requireContext())
        finishOnDismiss = sFinishOnDismiss
        saveOnAgree = sSaveOnAgree
        policyLinkEnabled = sPolicyLinkEnabled
        localized = sLocalized
        // Both branches use the same theme, and only the bottom sheet gets the window animation;
        // forceCentered has no static copy, so only this instance's setCentered call decides it.
        return if (shouldCenterDialog()) {
            val dialog = AppCompatDialog(requireContext(), R.style.AccountDialogTheme)
            dialog.window?.attributes?.gravity = Gravity.CENTER
            dialog
        } else {
            val dialog = BottomSheetDialog(requireContext(), R.style.AccountDialogTheme)
            dialog.window?.attributes?.windowAnimations = R.style.AccountDialogAnimation
            dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = WxaccountFragmentBottomPrivacyAffirmBinding.inflate(inflater)
        prepareLayout()
        initView()
        return viewBinding.root
    }

    private fun prepareLayout() {

    }

    /**
     * Agree and close both dismiss the fragment, so this also runs after either; the dismiss
     * callback runs first, then finishOnDismiss may close the whole activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
        if(finishOnDismiss){
            activity?.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // adjustBottomSheetHeight casts the parent's layout params to
        // CoordinatorLayout.LayoutParams, which matches the bottom-sheet container, so centered
        // dialogs skip it.
        if(!shouldCenterDialog()){
            adjustBottomSheetHeight()
        }
    }

    private fun shouldCenterDialog():Boolean{
        return isLargeScreen || forceCentered
    }

    fun setOnAgreeListener(listener: () -> Unit):PrivacyAffirmDialog{
        this.onAgreeListener = listener
        return this
    }

    fun setCentered(enabled: Boolean):PrivacyAffirmDialog{
        this.forceCentered = enabled
        return this
    }

    fun setFinishOnDismiss(enabled: Boolean):PrivacyAffirmDialog{
        this.finishOnDismiss = enabled
        return this
    }

    fun setSaveOnAgree(enabled: Boolean):PrivacyAffirmDialog{
        this.saveOnAgree = enabled
        return this
    }

    fun setLocalized(enabled: Boolean):PrivacyAffirmDialog{
        this.localized = enabled
        return this
    }

    fun setPolicyLinkEnabled(enabled: Boolean):PrivacyAffirmDialog{
        this.policyLinkEnabled = enabled
        return this
    }

    /**
     * Measuring with UNSPECIFIED specs gives the content's natural height; using it as peekHeight
     * makes the collapsed sheet show the whole layout, and the parent's gravity is set to top,
     * centered horizontally.
     */
    private fun adjustBottomSheetHeight(){
        val root = viewBinding.root
        val parent = root.parent as View
        val behavior = BottomSheetBehavior.from(parent)
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        behavior.peekHeight = root.measuredHeight
        val para = parent.layoutParams as CoordinatorLayout.LayoutParams
        para.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        parent.layoutParams = para
    }

    private fun initView() {
        viewBinding.ivClose.setOnClickListener {
            onCloseClicked()
        }
        viewBinding.tvAgree.setOnClickListener {
            onAgreeClicked()
        }
        // When localized is set and a context exists, strings come from simplified Chinese
        // resources whatever the device locale; otherwise the fragment's own resources are used.
        val resources = if(localized){
            if(context != null){
                LocalizedResources.getSimplifiedChineseResources(requireContext())
            }else{
                resources
            }
        }else{
            resources
        }
        viewBinding.tvTitle.text = resources.getString(R.string.account_privacy_title)
        viewBinding.tvAgree.text = resources.getString(R.string.account_privacy_agree)

        val policySpan = resources.getString(R.string.account_policy)
        // The same policy string is passed either way; the flag only picks which LoginTextProvider
        // routine renders it into tvPolicy.
        if(policyLinkEnabled){
            LoginTextProvider.showPolicyWithLink(activity, viewBinding.tvPolicy, policySpan)
        }else{
            LoginTextProvider.showPolicy(activity, viewBinding.tvPolicy, policySpan)
        }
    }

    /**
     * The order is: save step, then the agree callback, then dismiss, so the agree listener always
     * runs before the dismiss listener.
     */
    private fun onAgreeClicked(){
        if(saveOnAgree){
            SytaRexHelper.agreeAndLogin()
        }
        onAgreeListener?.invoke()
        dismissAllowingStateLoss()
    }


    private fun onCloseClicked() {
        this.dismissAllowingStateLoss()
    }

}
