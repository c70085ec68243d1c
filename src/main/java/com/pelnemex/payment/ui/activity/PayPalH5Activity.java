package com.pelnemex.payment.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnemex.payment.api.callback.PayCallback;

/**
 * An order's PayPal page (url_key) in a WebView. Closing the page reports a cancel to the PayPal
 * listener.
 */
public class PayPalH5Activity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title_key"));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url_key"));
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            PayCallback.IPayListener listener = PayCallback.getInstance().getPayPalListener();
            if (listener != null) {
                listener.onCancel();
            }
        }
        webView.destroy();
        super.onDestroy();
    }
}
