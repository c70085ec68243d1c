package policy

import android.app.Activity
import android.widget.TextView
import app.login.isMainlandChina
import com.pelnemex.account.ui.fragment.AccountPolicyUtil

/**
 * The policy line of the account screens (terms, privacy and cookies links, see AccountPolicyUtil),
 * the policy pages, and the texts and ids the host app hands in at start.
 */
object LoginTextProvider {
    var userId: String? = null
        private set
    var accessToken: String? = null
        private set
    var sinaPrivacyText: String? = null
        private set
    var googlePrivacyText: String? = null
        private set

    @JvmStatic
    fun setUserId(value: String) {
        userId = value
    }

    @JvmStatic
    fun setAccessToken(value: String) {
        accessToken = value
    }

    @JvmStatic
    fun setSinaPrivacyText(text: String) {
        sinaPrivacyText = text
    }

    @JvmStatic
    fun setGooglePrivacyText(text: String) {
        googlePrivacyText = text
    }

    /** The terms of use. */
    @JvmStatic
    fun getFirstAgreementUrl(): String =
        if (isMainlandChina()) AccountPolicyUtil.getTerms_url_cn() else AccountPolicyUtil.getTerms_url()

    /** The privacy policy. */
    @JvmStatic
    fun getSecondAgreementUrl(): String =
        if (isMainlandChina()) AccountPolicyUtil.getPrivacy_url_cn() else AccountPolicyUtil.getPrivacy_url()

    /** The app's policy line, with its links, into the text view. */
    @JvmStatic
    fun bindPolicy(activity: Activity?, textView: TextView) {
        if (activity != null) AccountPolicyUtil.setAccountPolicyText(activity, textView)
    }

    /** A policy line ("... #Terms# ... #Privacy# ... #Cookies#") into the text view, with its links. */
    @JvmStatic
    fun showPolicyWithLink(activity: Activity?, textView: TextView, text: String) {
        if (activity != null) AccountPolicyUtil.setAccountPolicyText(activity, textView, text)
    }

    /** A policy line into the text view, as plain text. */
    @JvmStatic
    fun showPolicy(activity: Activity?, textView: TextView, text: String) {
        textView.text = text.replace("#", "")
    }

    /** A web page in the app, under its title; flag is the Google-build flag some callers pass, which the page needs not. */
    @JvmStatic
    @JvmOverloads
    fun openWebPage(activity: Activity?, title: String, url: String?, flag: Boolean = false) {
        if (activity != null) AccountPolicyUtil.startPolicyActivity(activity, title, url)
    }
}
