package com.fenvirio.user.utils

import android.annotation.SuppressLint
import android.support.v7.widget.Toolbar
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.drarerex.xylibrary.uiKit.views.AdvancedWebView
import com.fenvirio.user.extend.BaseActivity

class WebViewUtils {
    companion object {

        /**
         * Loads url inside the view (links stay in it), shows the page title on the toolbar, and
         * makes the toolbar's back arrow step back through the page history before closing.
         */
        @SuppressLint("SetJavaScriptEnabled")
        fun initWebView(activity: BaseActivity, toolbar: Toolbar, webView: AdvancedWebView, url: String) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this view instead of opening a
            // browser app.
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // Empty titles are skipped, so the toolbar keeps the last title it had.
                    if (!title.isNullOrEmpty()) toolbar.title = title
                }
            }
            toolbar.setNavigationOnClickListener {
                if (webView.canGoBack()) webView.goBack() else activity.finish()
            }
            // Loading comes after the listeners are set, so the first page's title is caught too.
            webView.loadUrl(url)
        }
    }
}
