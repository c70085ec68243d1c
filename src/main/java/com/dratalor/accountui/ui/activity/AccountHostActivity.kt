/*
 * Hosts one account dialog chosen by the launch intent's method extra and ends itself once that
 * dialog is dismissed. onCreate reads the method and other-phone-login extras first; with
 * other-phone login and one-key auth both on, it opens the blank login screen instead and closes.
 * Otherwise it shows a privacy-affirm dialog, its binding variant, or the bottom sheet for any
 * other method, centered when in landscape. The agree and dismiss listeners read and write
 * AccountStartUtil.oneKeyAuthEnabled, the flag these flows share.
 */
package com.dratalor.accountui.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratalor.accountui.ui.fragment.OtherBottomFragment
import com.dratalor.accountui.ui.fragment.PrivacyAffirmDialog
import com.dratalor.accountui.util.AccountStartUtil
import login.LoginDispatcher
import app.login.SytaRexHelper

class AccountHostActivity : AppCompatActivity() {
    private var method: String? = null
    private var otherPhoneLogin = false

    /**
     * Every activity result goes to LoginDispatcher first, then to the framework's default
     * handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LoginDispatcher.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved state is handed on: a dialog restored by the fragment manager would lose its
        // listeners and sit under the new one shown below.
        super.onCreate(null)
        method = intent.getStringExtra(EXTRA_METHOD)
        // Defaults to false when the extra is absent, which keeps the privacy dialog in its
        // normal, saving mode.
        otherPhoneLogin = intent.getBooleanExtra(EXTRA_OTHER_PHONE_LOGIN, false)
        // finish() and return keep the dialog set-up below from running for this instance.
        if (otherPhoneLogin && AccountStartUtil.oneKeyAuthEnabled) {
            AccountLoginActivity.startBlank(this)
            finish()
            return
        }
        // Landscape turns on centered layout for whichever dialog is built below.
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A null or unrecognised method falls through to the bottom sheet branch.
        when (method) {
            EXTRA_METHOD_PRIVACY_AFFIRM -> {
                // Agreement is saved and policy links shown only outside the other-phone flow; on
                // agree, that flow opens the blank login screen while the normal flow turns
                // one-key auth on.
                PrivacyAffirmDialog.FACTORY.resetAndCreate()
                    .setCentered(isLandscape)
                    .setFinishOnDismiss(true)
                    .setSaveOnAgree(!this.otherPhoneLogin)
                    .setPolicyLinkEnabled(!this.otherPhoneLogin)
                    .setLocalized(true)
                    .setOnAgreeListener {
                        if (this.otherPhoneLogin) {
                            AccountLoginActivity.startBlank(this)
                        } else {
                            AccountStartUtil.oneKeyAuthEnabled = true
                        }
                    }
                    .show(supportFragmentManager, "")
            }
            // The binding variant always saves agreement and shows policy links, and sets no agree
            // listener.
            EXTRA_METHOD_PRIVACY_AFFIRM_BINDING ->
                PrivacyAffirmDialog.FACTORY.resetAndCreate()
                    .setCentered(isLandscape)
                    .setFinishOnDismiss(true)
                    .setSaveOnAgree(true)
                    .setPolicyLinkEnabled(true)
                    .setLocalized(true)
                    .show(supportFragmentManager, "")
            else ->
                OtherBottomFragment.create()
                    .setCenterDialog(isLandscape)
                    .setFinishOnDismiss(true)
                    .setNewLoginFlow(true)
                    .setLocalized(true)
                    .setDismissListener {
                        // Copies the current one-key auth flag into the helper's checkbox after
                        // the sheet closes, so a change made while it was open is reflected.
                        SytaRexHelper.setCheckBoxChecked(AccountStartUtil.oneKeyAuthEnabled)
                    }
                    .show(supportFragmentManager, "")
        }
    }

    companion object {
        private const val EXTRA_METHOD = "extra_method"
        private const val EXTRA_OTHER_PHONE_LOGIN = "extra_other_phone_login"
        private const val EXTRA_METHOD_PRIVACY_AFFIRM = "extra_privacy_affirm"
        private const val EXTRA_METHOD_PRIVACY_AFFIRM_BINDING = "extra_method_privacy_affirm_binding"

        fun start(context: Context, method: String?) {
            val intent = Intent(context, AccountHostActivity::class.java)
            intent.putExtra(EXTRA_METHOD, method)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
            // setFlags replaces any other flags on this fresh intent.
            if (context !is Activity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
