/*
 * Shows an account settings page in a WebFragment, built from a token passed in the starting
 * intent, and hands a success flag back to the caller. For about 2.5 seconds it polls every 500 ms
 * and reloads the page whenever the fragment reports a failed load.
 */
package com.pelnemex.lightpdf.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.HandlerCompat
import com.pelnemex.common.HandlerUtil
import com.pelnemex.lightpdf.R
import com.pelnemex.lightpdf.fragment.WebFragment

class DeleteAccountActivity : AppCompatActivity() {
    private lateinit var url: String
    private lateinit var token: String
    private lateinit var fragment: WebFragment
    /**
     * Counts polling rounds, not reloads, and is never reset.
     */
    private var retryCount = 0
    private val maxRetries = 5

    companion object {
        fun start(activity: Activity, token: String, requestCode: Int) {
            val intent = Intent(activity, DeleteAccountActivity::class.java)
            intent.putExtra("extra_token", token)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        val token = intent.getStringExtra("extra_token")

        // Without a token the activity closes with no result set and leaves url and fragment
        // uninitialised; nothing reads them on this path, because no polling is scheduled.
        if (token == null) {
            finish()
            return
        }
        this.token = token

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            finishWithResult(false)
        }

        initView()
        initData()
    }

    private fun initView() {
        url = "https://account.example/settings?identity_token=${token}"
        fragment = WebFragment(url)
        // Committing now attaches the fragment before initData starts polling it.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_fragment, fragment)
            .commitNowAllowingStateLoss()
    }


    fun finishWithResult(isSuccess: Boolean) {
        val intent = Intent()
        intent.putExtra("extra_suc", isSuccess)
        // RESULT_OK is set for both outcomes, so callers must read extra_suc to tell success from
        // a back press.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun scheduleReload() {
        // Posted under this activity as token, so onDestroy drops a reload still pending. A page
        // that loads is left as it is, so what the user enters there stays.
        HandlerCompat.postDelayed(HandlerUtil.getMainHandler(), {
            if (fragment.loadFailed) fragment.loadUrl(url)
            // Rounds run at 500, 1000, up to 2500 ms; after the fifth, retryCount reaches 5 and no
            // further round is scheduled.
            retryCount++
            if (retryCount < maxRetries) scheduleReload()
        }, this, 500)
    }

    override fun onDestroy() {
        HandlerUtil.getMainHandler().removeCallbacksAndMessages(this)
        super.onDestroy()
    }

    private fun initData() {
        //延迟重新加载
        scheduleReload()
    }
}
