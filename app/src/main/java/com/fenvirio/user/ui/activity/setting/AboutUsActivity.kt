/*
 * Shows a static about page by reusing the shared app-bar-plus-refresher layout. A string adapter
 * with no items carries only a header inflated from header_about_us, and pull-to-refresh is
 * switched off.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.drarerex.xylibrary.xRefresher.XRefresher

class AboutUsActivity: BaseActivity(){
    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(AboutUsActivity::class.java)
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.layout_appbar_refresher
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))

        // No items are ever added and nothing is overridden; the adapter exists only to host the
        // header view.
        val adapter = object: XAdapter<String>(getThis()){

        }

        adapter.addHeader(R.layout.header_about_us)
        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(), adapter)
        // Disabled after setup so the pull gesture cannot start a reload of this fixed content.
        findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout.isEnabled = false

    }
}
