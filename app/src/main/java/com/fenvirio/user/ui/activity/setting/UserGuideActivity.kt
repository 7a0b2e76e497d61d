/*
 * Shows the user guide screen with two entries that each open UrlListActivity with a different
 * index. It closes itself when a "RefreshReturnFinish" event arrives on the event bus.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.drarerex.xylibrary.unit.MsgEvent

import kotlinx.android.synthetic.main.activity_user_guide.*

class UserGuideActivity : BaseActivity() {
    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(UserGuideActivity::class.java)
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_user_guide
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)
        setListener()
    }

    private fun setListener() {
        // The two entries differ only in the index they pass: 0 here and 1 for viClean.
        viAccountNumber.setOnClickListener {
            UrlListActivity.startThis(getThis(), 0)
        }
        viClean.setOnClickListener {
            UrlListActivity.startThis(getThis(), 1)
        }
    }

    // Returning true is what lets onEvent below receive bus messages.
    override fun useEventBus(): Boolean {
        return true
    }
    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // Only "RefreshReturnFinish" is handled; any other event name falls through and does
        // nothing.
        when(event!!.eventName){
            "RefreshReturnFinish"->{
                finish()
            }
        }
    }

}
