/*
 * Shows one web page under a toolbar. startThis puts the url into the Intent extra "url".
 * initOnCreate reads it back, sets an up arrow on the toolbar, and hands the toolbar, the web view
 * and the url to WebViewUtils.initWebView, which loads the page and drives back navigation.
 */
package com.fenvirio.user.ui.activity.photo

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.uiKit.views.AdvancedWebView
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.WebViewUtils

/**
 * 网页：url 为完整地址，原样加载（WebViewHomeActivity 则在前面接 ConstStr.mobiledomain）
 */
class WebViewActivity : BaseActivity() {

    companion object {
        fun startThis(activity: BaseActivity, url: String) {
            activity.start(WebViewActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    // This key must match the getStringExtra call in initOnCreate, or the page
                    // opens with an empty url.
                    intent.putExtra("url", url)
                }
            })
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_article_homedetail
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))
        // The shared layout's "enjoy service" button belongs to the service page only.
        findViewById<Button>(R.id.btnEnjoy).visibility = View.GONE
        // A missing extra becomes an empty string rather than null, so initWebView still receives
        // a non-null url.
        WebViewUtils.initWebView(getThis(), toolbar, findViewById<AdvancedWebView>(R.id.webView), intent.getStringExtra("url") ?: "")
    }
}
