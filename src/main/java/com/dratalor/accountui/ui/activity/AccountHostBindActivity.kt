/*
 * Shows a hint dialog as soon as it is created and finishes when that dialog is dismissed. The
 * solution URL comes from the launch extra and is used only by the how-to button, which opens it
 * as a web page titled with the solution string. The acknowledge button only shows the shared base
 * toast.
 */
package com.dratalor.accountui.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import base.StringRes as BaseStringRes
import com.pelnemex.common.util.ToastUtil
import app.startup.AppInitializer
import hint.dialog.HintDialog
import ui.StringRes
import policy.LoginTextProvider

class AccountHostBindActivity : AppCompatActivity() {
    private var solutionUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so solutionUrl is non-null from here on.
        solutionUrl = intent.getStringExtra(EXTRA_SOLUTION_URL) ?: ""
        HintDialog.create()
            .setKnowListener {
                ToastUtil.showSafe(this@AccountHostBindActivity, BaseStringRes.toastMessage)
            }
            .setHowListener {
                // The splash-enabled flag from AppInitializer is passed along with the page title
                // and URL.
                LoginTextProvider.openWebPage(
                    this@AccountHostBindActivity, getString(StringRes.solutionTitle), solutionUrl,
                    AppInitializer.getInstance().isSplashEnabled
                )
            }
            .setDismissListener {
                // Dismissing the dialog by any route closes this host activity.
                this@AccountHostBindActivity.finish()
            }
            .show(this@AccountHostBindActivity.supportFragmentManager, "")
    }

    companion object {
        private const val EXTRA_SOLUTION_URL = "EXTRA_SOLUTION_URL"

        fun start(context: Context, solutionUrl: String?) {
            val intent = Intent(context, AccountHostBindActivity::class.java)
            intent.putExtra(EXTRA_SOLUTION_URL, solutionUrl)
            // Callers without an Activity context need FLAG_ACTIVITY_NEW_TASK to start this
            // screen.
            if (context !is Activity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
