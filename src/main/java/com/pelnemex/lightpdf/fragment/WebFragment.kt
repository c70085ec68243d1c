package com.pelnemex.lightpdf.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.pelnemex.common.HandlerUtil
import com.pelnemex.lightpdf.activity.DeleteAccountActivity

/**
 * Shows a web page. The page talks back through the JavaScript object "AccountBridge": when the
 * delete-account page confirms the deletion, the DeleteAccountActivity that hosts it closes with
 * success.
 */
class WebFragment() : Fragment() {
    private var webView: WebView? = null

    /** The last load of the page itself failed; the host retries only then. */
    var loadFailed = false
        private set

    constructor(url: String) : this() {
        arguments = Bundle().apply { putString(KEY_URL, url) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebView(requireContext())
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) loadFailed = true
            }
        }
        view.addJavascriptInterface(AccountBridge(), "AccountBridge")
        webView = view
        arguments?.getString(KEY_URL)?.let { view.loadUrl(it) }
        return view
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    fun loadUrl(url: String) {
        loadFailed = false
        webView?.loadUrl(url)
    }

    inner class AccountBridge {
        /** The page's word that the account is deleted. JavaScript calls it off the main thread. */
        @JavascriptInterface
        fun deleteSuccess() {
            HandlerUtil.getMainHandler().post {
                (activity as? DeleteAccountActivity)?.finishWithResult(true)
            }
        }
    }

    companion object {
        private const val KEY_URL = "url"
    }
}
