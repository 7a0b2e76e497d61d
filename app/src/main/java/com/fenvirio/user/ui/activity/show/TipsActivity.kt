/*
 * Shows a result screen filled from a TipsOptions object, which startThis stores in a static
 * companion field just before starting the activity. The confirm button reports back through that
 * object's callback and closes the screen.
 */
package com.fenvirio.user.ui.activity.show

import android.os.Bundle

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.drarerex.xylibrary.interfaces.Interfaces

import kotlinx.android.synthetic.main.activity_tips.*

class TipsActivity : BaseActivity() {
    companion object {
        /**
         * Passed through the companion rather than intent extras, and cleared when the screen
         * finishes.
         */
        var options: TipsOptions? = null
        fun startThis(context: BaseActivity, options: TipsOptions) {
            TipsActivity.options = options
            context.start(TipsActivity::class.java)
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_tips
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        // If startThis was not called, or the process lost the static field, there is nothing to
        // show, so the screen closes at once.
        if(options == null){
            finish()
            return
        }
        options!!.also {
            tvContent.text = it.content
            ivStatus.setImageResource(it.statusImgRes)
            with(toolbar){
                title = options!!.title
            }
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            hideAppBarShadow(appbar)
            btnCommit.setOnClickListener { _ ->
                it.cb!!.go(true)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Options are cleared only when the activity is really finishing, so an activity recreated
        // after a configuration change still finds them.
        if (isFinishing) options = null
    }

    open class TipsOptions(var cb: Interfaces.CB<Any>?) {
        var statusImgRes = R.mipmap.icon_fail
        var title = ""
        var content = ""
        var detail = ""
    }
}
