/*
 * Screen that hosts one account-binding form: phone binding when isMainlandChina() reports
 * mainland, email binding otherwise. start() packs the oauth id, user id, token, captcha scene and
 * two flags into the intent. initVariables() reads them back and closes the screen when neither an
 * oauth id nor a user id and token pair is present. initData() reuses a fragment found by tag or
 * adds a new one to fl_container. The close buttons and bind success post LiveEventBus events that
 * other screens can observe.
 */
package com.dratalor.accountui.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import app.login.isMainlandChina
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.common.event.LiveEventBus
import com.pelnemex.common.safeStartActivity
import com.dratalor.account.main.R
import com.dratalor.account.main.databinding.WxaccountActivityAccountBinderBinding
import com.dratalor.accountui.ui.fragment.BindEmailFragment
import com.dratalor.accountui.ui.fragment.BindPhoneFragment

class AccountBinderActivity : BaseAccountActivity<WxaccountActivityAccountBinderBinding>() {
    private lateinit var bindEmailFragment: BindEmailFragment
    private lateinit var bindPhoneFragment: BindPhoneFragment
    private var force = false
    private var fromLogin = false
    /**
     * Evaluated when the activity is constructed, so the region choice is fixed for this
     * activity's lifetime.
     */
    private val isMainland = isMainlandChina()
    private var oauthId = ""
    private var userId = ""
    private var token = ""
    private var scene: CaptchaApi.CaptchaScene = CaptchaApi.CaptchaScene.SCENE_BIND

    companion object {
        fun start(
            context: Context,
            oauthId: String,
            userId: String,
            token: String,
            scene: CaptchaApi.CaptchaScene,
            force: Boolean,
            fromLogin: Boolean
        ) {
            // These extra keys must match the ones read in initVariables().
            val intent =
                Intent(context, AccountBinderActivity::class.java)
                    .putExtra("extra_oauth_id", oauthId)
                    .putExtra("extra_user_id", userId)
                    .putExtra("extra_token", token)
                    .putExtra("extra_scene", scene)
                    .putExtra("extra_force", force)
                    .putExtra("extra_from", fromLogin)
            context.safeStartActivity(intent)
        }
    }

    override fun initViewModel() {
    }

    override fun initData() {
        supportFragmentManager.beginTransaction().apply {
            // Only the phone form receives oauthId; the email form is built from userId and token
            // alone.
            if (isMainland) {
                val fragment =
                    supportFragmentManager.findFragmentByTag("BindPhoneFragment") as BindPhoneFragment?
                bindPhoneFragment = fragment ?: BindPhoneFragment.newInstance(
                    oauthId,
                    userId,
                    token,
                    scene,
                    fromLogin
                ).also {
                    // Adding a fragment only when none with this tag exists avoids stacking a
                    // second form after the activity is recreated.
                    add(R.id.fl_container, it, "BindPhoneFragment")
                }
                show(bindPhoneFragment)
                // Allows the commit even after the state is saved, at the cost that the
                // transaction may be lost if the activity is later restored.
                commitAllowingStateLoss()
            } else {
                val fragment =
                    supportFragmentManager.findFragmentByTag("BindEmailFragment") as BindEmailFragment?
                bindEmailFragment = fragment ?: BindEmailFragment.newInstance(
                    userId,
                    token,
                    scene,
                    fromLogin
                ).also {
                    add(R.id.fl_container, it, "BindEmailFragment")
                }
                show(bindEmailFragment)
                commitAllowingStateLoss()
            }

        }


    }

    override fun initView() {
        viewBinding.ivClose.setOnClickListener {
            onCloseClicked()
            // The overridden onBackPressed hides the keyboard and then finishes the activity.
            onBackPressed()
        }

        viewBinding.ivCloseRight.setOnClickListener {
            // Posts true on "account_confirm_login" before the screen closes.
            LiveEventBus.get().with("account_confirm_login").postValue(true)
            onCloseClicked()
            onBackPressed()
        }

        // The right close button is visible only when fromLogin is true and force is false. For
        // example, fromLogin true with force true gives INVISIBLE, which still keeps the button's
        // layout space.
        viewBinding.ivCloseRight.visibility = if (fromLogin && !force) View.VISIBLE else View.INVISIBLE
    }

    override fun initVariables(intent: Intent) {
        super.initVariables(intent)
        oauthId = intent.getStringExtra("extra_oauth_id") ?: ""
        userId = intent.getStringExtra("extra_user_id") ?: ""
        token = intent.getStringExtra("extra_token") ?: ""
        // The scene is cast without a null fallback; start() always supplies it.
        scene = intent.getSerializableExtra("extra_scene") as CaptchaApi.CaptchaScene
        force = intent.getBooleanExtra("extra_force", false)
        fromLogin = intent.getBooleanExtra("extra_from", false)

        // The screen needs either an oauth id or both a user id and a token. For example, oauthId
        // "" with userId "u" and token "" finishes at once.
        if (oauthId.isEmpty() && (userId.isEmpty() || token.isEmpty())) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        closeKeyBord()
        finish()
    }

    /**
     * When fromLogin is true, posts an empty string on "account_same_close" before finishing.
     */
    fun onBindSuccess() {
        if (fromLogin) {
            LiveEventBus.get().with("account_same_close").postValue("")
        }
        onBackPressed()
    }

    override fun isFitSystem(): Boolean {
        return true
    }

    private fun onCloseClicked() {
    }
}
