/*
 * Shows a web page inside a toolbar screen. startThis stores a relative path under the "url"
 * extra, and initOnCreate prefixes it with ConstStr.mobiledomain before handing the toolbar and
 * web view to WebViewUtils. The page's button closes the screen and posts an "EnjoyService" event
 * for whatever listens for it.
 */
package com.fenvirio.user.ui.activity.photo

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.widget.Button

import com.fenvirio.user.ConstStr
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.WebViewUtils
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.uiKit.views.AdvancedWebView

class WebViewHomeActivity: BaseActivity(){


    companion object {
        fun startThis(activity: BaseActivity, url: String) {
            activity.start(WebViewHomeActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("url", url)
                }
            })
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_article_homedetail
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))
        // The extra is read with the same "url" key that startThis writes, so the two keys must
        // stay in step.
        WebViewUtils.initWebView(getThis(), findViewById<Toolbar>(R.id.toolbar), findViewById<AdvancedWebView>(R.id.webView), ConstStr.mobiledomain + intent.getStringExtra("url"))
        setListener()
    }

    private fun setListener() {
        findViewById<Button>(R.id.btnEnjoy).setOnClickListener {
            finish()
            // The event is posted after finish() within the same click; finish only schedules
            // teardown, so this line still runs.
            postEvent("EnjoyService")
        }
    }

}
