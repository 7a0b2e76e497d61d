/*
 * Runs a feedback conversation. The refresher loads the message thread from showDetails, and the
 * adapter places each message in a left or right layout by its type. A text box and commit button
 * post new messages to addFeedBack together with feedBackId, which is taken from the latest thread
 * response. A submit before the first load finishes therefore sends 0. After a successful post the
 * box is cleared and the thread reloaded, which also refreshes feedBackId.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.ShowDetails
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.ui.views.date.DateUtils
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.fenvirio.user.utils.To

import okhttp3.Call
import okhttp3.Response

class FeedbackActivity : BaseActivity() {

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(FeedbackActivity::class.java)
        }
    }

    /**
     * Assigned in initOnCreate before the refresher's setup receives it.
     */
    private lateinit var adapter: XAdapter<ShowDetails.Data.Item>
    /**
     * Conversation id copied from each thread response; stays 0 until a load succeeds.
     */
    var feedBackId = 0

    override fun setActivityLayout(): Int {
        return R.layout.activity_feed_back
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))

        adapter = object : XAdapter<ShowDetails.Data.Item>(getThis()) {
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<ShowDetails.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!![pos]
                // This check must agree with getViewTypeUnitForLayout, which picks the left layout
                // on the same "2" test, so the text goes into the bubble that the holder's layout
                // provides; any other type, including null, goes right.
                if (item.type == "2") {
                    holder!!.setText(R.id.tvLeft, item.message)
                } else {
                    holder!!.setText(R.id.tvRight, item.message)
                }
                // Both sides show the send time, formatted by DateUtils to minute precision.
                holder.setText(R.id.tvTime, DateUtils().timeDateToMinuteOne(item.sendTime))
            }

            // View type 0 is the left layout and 1 the right; the item is force-unwrapped, so a
            // null item throws here.
            override fun getViewTypeUnitForLayout(item: ShowDetails.Data.Item?): ViewTypeUnit {
                if (item!!.type == "2") {
                    return ViewTypeUnit(0, R.layout.item_feedback_left)
                } else {
                    return ViewTypeUnit(1, R.layout.item_feedback_right)
                }
            }

        }

        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(), adapter).setRefreshRequest(object : RefreshRequest<ShowDetails.Data.Item>() {
            // Besides returning the list, this stores feedBackId and shows llPro only for an empty
            // thread, e.g. a user with no messages sees llPro and no rows.
            override fun setListData(json: JSONObject?): List<ShowDetails.Data.Item>? {
                val showDetail = JSON.parseObject(json.toString(), ShowDetails::class.java)
                feedBackId = showDetail.data.feedBackId
                findViewById<LinearLayout>(R.id.llPro).visibility = if(showDetail.data.list.isEmpty()) View.VISIBLE else View.GONE
                return showDetail.data.list
            }

            // No request parameters are added here; only the URL is returned.
            override fun setRequestParamsReturnUrl(params: Param?): String {
                return Api.api().showDetails
            }
        })
        // With the pull gesture off, the thread reloads only through explicit refresh() calls:
        // once on open and after each successful submit.
        findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout.isEnabled = false
        findViewById<XRefresher>(R.id.xRefresher).refresh()
        setListener()
    }

    private fun setListener() {
        findViewById<EditText>(R.id.etWords).isFocusable = true
        findViewById<EditText>(R.id.etWords).isFocusableInTouchMode =true
        findViewById<EditText>(R.id.etWords).addTextChangedListener(object : TextChangedListener() {
            override fun afterTextChange(s: Editable) {
                // Enabled only for lengths 1 to 140 inclusive, e.g. empty text or 141 characters
                // leave the button disabled.
                findViewById<Button>(R.id.btnCommit).isEnabled = 1 <= s.length && 140 >= s.length
            }
        })
        findViewById<Button>(R.id.btnCommit).setOnClickListener {
            // The text is sent as typed, so input made only of spaces passes the length check.
            val  param = Param().add("content",   findViewById<EditText>(R.id.etWords).text.toString())
                  .add("feedbackId",  feedBackId.toString())
            newCall().url(Api.api().addFeedBack).body(param)
                    .call(object : OkResponseListener() {
                        override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                            To.show(R.string.commitSuccess)
                            // Clearing the box fires afterTextChange with length 0, which disables
                            // the button again.
                            findViewById<EditText>(R.id.etWords).setText("")
                            findViewById<XRefresher>(R.id.xRefresher).refresh()
                        }

                        override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                            // On failure the typed text is kept, so the user can retry.
                            To.showMsg(json)
                        }

                    })
        }
    }
}
