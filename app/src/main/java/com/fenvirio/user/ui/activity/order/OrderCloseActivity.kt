/*
 * Shows the detail of a finished (type 0) or closed (type 1) service order as a single header in a
 * refresher list, and lets the user rate, tag, comment on and complain about it. On start it
 * requests the order detail and, for a finished order without a comment, the system tag groups.
 * Each reply replaces its field and calls notifyDataSetChanged, which reruns bindingHeader to
 * redraw the header from orderDetail. The rating bar loads one tag group into the shared items
 * list, tag taps collect names in commentType, and commitComment sends the score, tags and text
 * before fetching the detail again. Complaints go through a phone-number dialog to complaintOrder.
 */
package com.fenvirio.user.ui.activity.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatRatingBar
import android.view.View
import android.widget.RatingBar

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.OrderDetailData
import com.fenvirio.user.bean.SysCommentList
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.dialogs.AdditionalCommentsDialog
import com.fenvirio.user.ui.dialogs.ComplainOrderDialog
import com.fenvirio.user.ui.dialogs.TipsDialog
import com.fenvirio.user.ui.views.FlowTagLayout
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param

import kotlinx.android.synthetic.main.layout_appbar_refresher.*

import okhttp3.Call
import okhttp3.Response

class OrderCloseActivity : BaseActivity() {

    /**
     * Replaced whole by each successful detail reply. bindingHeader reads all its text, visibility
     * and rating state from here, so until the first reply the header shows the
     * default-constructed object.
     */
    var orderDetail = OrderDetailData()
    /**
     * Tag groups from the server, indexed by star count minus one, so list[4] holds the five-star
     * tags.
     */
    var sysCommentList = SysCommentList()

    private var orderId = ""

    /**
     * Names of the selected tags, joined by getCommentName into the commentName parameter. It
     * starts with one empty string, which the join absorbs. A rating change clears it because the
     * offered tags change.
     */
    var commentType = mutableListOf(String())
    /**
     * Sent as the score parameter. It starts at "5" to match the five stars the header preselects
     * for an uncommented order.
     */
    var score = "5"
    /**
     * The tag names on screen. The rating listener, the tag-list reply and bindingHeader all write
     * this one list, and bindingHeader hands it to whichever FlowTagLayout is in use.
     */
    val items = ArrayList<String>()

    override fun setActivityLayout() = R.layout.layout_appbar_refresher

    private var adapter: XAdapter<String>? = null

    override fun initOnCreate(savedInstanceState: Bundle?) {

        // 0 gives the finished-order title and reason text; any other value gives the closed ones.
        // Only 1 hides the comment block.
        val type = intent.getIntExtra("type", 0)
        //标题
        toolbar.title =
            if (type == 0) getString(R.string.serviceAlreadyDetail) else getString(R.string.serviceCloseDetail)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)

        // The activity must be started with an "orderId" string extra, as startThis does; without
        // it this read throws.
        orderId = intent.getStringExtra("orderId")!!
        // Only a header is added to this adapter. Its views are wired once in creatingHeader and
        // refilled from the current fields in bindingHeader each time notifyDataSetChanged runs.
        adapter = object : XAdapter<String>(getThis()) {
            override fun creatingHeader(holder: CustomHolder?, headerKey: Int) {
                super.creatingHeader(holder, headerKey)
                val ratingBar = holder!!.getView(R.id.ratingBar) as AppCompatRatingBar
                // Preselects five stars for a finished order with no comment yet, matching score
                // and the list[4] tags that getSysCommentList loads.
                if (type == 0 && orderDetail.data.evaluation.commentId == 0)
                    ratingBar.progress = 5
                holder.setClick(R.id.btnComment, View.OnClickListener {
                    // With an existing comment, the button opens a dialog whose text is sent as a
                    // follow-up (type 2). Otherwise it sends the first review at once with empty
                    // content, the current score and the selected tags.
                    if (orderDetail.data.evaluation.commentId != 0)
                        AdditionalCommentsDialog(getThis(), object :
                            AdditionalCommentsDialog.getComment {
                            override fun comment(comment: String) {
                                commitComment(comment, 2)
                            }
                        })
                    else {
                        commitComment("", type = 1)
                    }

                })
                    .setClick(R.id.complain, View.OnClickListener {
                        // The dialog returns a phone number, which complaintOrder sends as the
                        // complaint content.
                        ComplainOrderDialog(getThis(), object : ComplainOrderDialog.getPhoneNumber {
                            override fun phoneNumbe(phone: String) {
                                complaintOrder(phone)
                            }

                        })
                    })
                    .setClick(R.id.tvCommentCopy, View.OnClickListener {
                        Methods.copyText(
                            getThis(),
                            orderDetail.data.detail.orderId
                        )
                    })

                // For example, moving to 3 stars sets score to "3", drops earlier tag picks and
                // fills items from list[2]. notifyDataSetChanged then rebinds the header so the
                // tag layout shows the new group. toInt truncates, so 3.5 would give "3".
                ratingBar.onRatingBarChangeListener =
                    RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                        score = rating.toInt().toString()
                        commentType.clear()
                        items.clear()
                        // Ratings 1 to 5 pick list[rating - 1]; a group the comment list lacks (it
                        // may have failed to load) or any other value leaves the tags empty.
                        if (rating == 1f)

                            sysCommentList.data.list.getOrNull(0)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        else if (rating == 2f)
                            sysCommentList.data.list.getOrNull(1)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        else if (rating == 3f)
                            sysCommentList.data.list.getOrNull(2)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        else if (rating == 4f)
                            sysCommentList.data.list.getOrNull(3)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        else if (rating == 5f)
                            sysCommentList.data.list.getOrNull(4)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        notifyDataSetChanged()

                    }
            }

            override fun bindingHeader(holder: CustomHolder?, headerKey: Int) {
                super.bindingHeader(holder, headerKey)


                val info = orderDetail.data.info
                val detail = orderDetail.data.detail
                val evaluation = orderDetail.data.evaluation

                holder!!.setText(
                    R.id.tvOrderReason,
                    if (type == 0) getString(R.string.serviceOver) else getString(R.string.cancelOrderPrompt)
                )
                    .setText(R.id.tvOrderIName, info.serveName)
                    .setText(R.id.tvStartTime, DateUtils().patternDateOne(detail.orderStartTime))
                    .setText(R.id.tvEndTime, DateUtils().patternDateOne(detail.orderEndTime))
                    .setText(R.id.tvOrderNumber, info.orderCount.toString() + getString(R.string.order))
                    .setText(R.id.tvScore, info.score.toString())
                    .setText(R.id.tvOrderIAddress, detail.orderAddress)
                    .setText(R.id.tvOrderNameAndPhone, detail.orderContacts + "  " + detail.orderContactsNumber)
                    .setText(R.id.tvMoney, getString(R.string.yuan) + detail.expendMoney)
                    .setText(R.id.tvCouponMoney, getString(R.string.yuan) + detail.couponsMoney)
                    .setText(R.id.tvReallyMoney, getString(R.string.yuan) + detail.realityMoney)
                    .setText(R.id.tvOrderNumberDetail, getString(R.string.orderId) + detail.orderId)
                    .setText(R.id.tvOrderNumberDetailTime, getString(R.string.payTime) + DateUtils().timeDateToSecond(detail.payTime))
                    .setVisibility(R.id.llComment, if (type == 1) View.GONE else View.VISIBLE)
                    .setVisibility(R.id.flowTag, if (orderDetail.data.evaluation.commentId == 0) View.VISIBLE else View.GONE)
                    .setVisibility(R.id.flowTagNoTouch, if (orderDetail.data.evaluation.commentId != 0) View.VISIBLE else View.GONE)
                    .setEnable(R.id.btnComment, evaluation.content.isEmpty())
                    .setVisibility(R.id.tvComment, if (evaluation.content.isEmpty()) View.GONE else View.VISIBLE)
                    .setVisibility(R.id.btnComment, if (evaluation.content.isEmpty()) View.VISIBLE else View.GONE)
                    .setSelected(R.id.btnComment, orderDetail.data.evaluation.commentId == 0)
                    .setText(R.id.tvComment, evaluation.content)

                //判断是否是早晚
                val startDate = DateUtils().patternDateOne(detail.orderStartTime)
                val endDate = DateUtils().patternDateOne(detail.orderEndTime)

                // An 8-hour order counts as a full day. If start and end format to the same date,
                // both halves go on one tag; otherwise a second tag row is shown, with afternoon
                // on the first tag and morning on the second. Other lengths get one tag by start
                // hour: hour 9 gives morning, 14 gives afternoon.
                if (detail.orderTimeLength == 8) {
                    if (startDate == endDate)
                        holder.setText(R.id.tvNoonTag, getString(R.string.morning) + "  " + getString(R.string.afternoon))
                    else {
                        holder.setVisibility(R.id.llNoonTag2, View.VISIBLE)
                        holder.setText(R.id.tvNoonTag, getString(R.string.afternoon))
                            .setText(R.id.tvNoonTag2, getString(R.string.morning))
                    }
                } else {
                    holder.setText(
                        R.id.tvNoonTag, if (DateUtils().timeHour(detail.orderStartTime) < 12)
                            getString(R.string.morning)
                        else getString(R.string.afternoon)
                    )
                }
                //判断是那个标签布局
                val flowTag = if (type != 0 || orderDetail.data.evaluation.commentId != 0) {
                    // Closed orders and already-commented orders use the non-touch layout, so tags
                    // can be picked only on a finished order without a comment.
                    holder.getView(R.id.flowTagNoTouch) as FlowTagLayout
                } else {
                    holder.getView(R.id.flowTag) as FlowTagLayout
                }

                // An existing review is shown read-only. Its stored score fills the stars,
                // setIsIndicator blocks changes, and its comma-joined names replace items; for
                // example, "A,,B" yields tags A and B, with the empty piece dropped.
                if (type == 0 && orderDetail.data.evaluation.commentId != 0) {
                    val ratingBar = holder.getView(R.id.ratingBar) as AppCompatRatingBar
                    ratingBar.progress = orderDetail.data.evaluation.score
                    ratingBar.setIsIndicator(true)

                    //评价展示
                    val comment = orderDetail.data.evaluation.commentName.split(",")
                    //展开
                    items.clear()
                    comment.forEach {
                        if (it.isNotEmpty())
                            items.add(it)
                    }
                    holder.setText(R.id.btnComment, getString(R.string.additionalEvaluation))
                }

                // Every rebind passes items again, so the layout shows whatever the rating
                // listener or a reply last put there.
                flowTag.setDataList(items)

                // 2: multiple tags may be selected
                flowTag.setTagCheckedMode(2)
                // Keeps commentType in step with taps: a selected tag is appended, and a
                // deselected one is removed if present.
                flowTag.setOnTagSelectListener { view, dataList, selectedStateList, index ->
                    val data = dataList[index]
                    if (selectedStateList.get(index)) {
                        commentType.add(data.toString())
                    } else if (commentType.contains(data)) {
                        commentType.remove(data)
                    }
                }
            }
        }

        adapter!!.addHeader(R.layout.header_order_close)
        xRefresher.setup(getThis(), adapter!!)
        // Pull-to-refresh is off, so data changes only through the explicit requests in this
        // class.
        xRefresher.swipeRefreshLayout.isEnabled = false
        // Both requests start together, and each reply redraws the header on its own.
        getOrderDetail()
        getSysCommentList(type)
    }

    private fun getOrderDetail() {
        newCall().url(Api.api().orderDetails)
            .body(Param().add("orderId", orderId))
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    // The whole object is replaced, so the header reflects the server copy,
                    // including an evaluation saved by commitComment.
                    orderDetail = JSON.parseObject(json.toString(), OrderDetailData::class.java)
                    adapter!!.notifyDataSetChanged()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }

            })
    }

    private fun getSysCommentList(type: Int) {
        // Tags are fetched only for a finished order whose current orderDetail has commentId 0.
        // Otherwise sysCommentList stays default, and the rating listener finds no groups.
        if (type == 0 && orderDetail.data.evaluation.commentId == 0)
            newCall().url(Api.api().sysCommentList)
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        sysCommentList = JSON.parseObject(json.toString(), SysCommentList::class.java)
                        //默认5分
                        if (sysCommentList.data.list.isNotEmpty())
                            sysCommentList.data.list.getOrNull(4)?.filterNotNull()?.forEach {
                                items.add(it.commentName)
                            }
                        adapter!!.notifyDataSetChanged()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        To.showMsg(json)
                    }

                })
    }

    //评论 type 1第一次 2追加
    fun commitComment(comment: String, type: Int) {

        // Posts the score, the joined tag names and the content, with type 1 for a first review
        // and 2 for a follow-up. serveUid is read from the current orderDetail.
        val param = Param().add("serveUid", orderDetail.data.info.serveUid.toString())
            .add("score", score)
            .add("commentName", getCommentName(commentType))
            .add("orderId", orderId)
            .add("content", comment)
            .add("type", type.toString())
        newCall().url(Api.api().commentAdd)
            .body(param)
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    To.show(getString(R.string.commentSuccess))
                    // Fetching again rebinds the header from server state, which switches it to
                    // the read-only review view when the reply carries a non-zero commentId.
                    getOrderDetail()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }

            })
    }

    fun complaintOrder(phone: String) {
        // The phone number from the dialog is sent as content, along with the server uid and the
        // order's contact name from orderDetail.
        val param = Param().add("content", phone)
            .add("serveUid", orderDetail.data.info.serveUid.toString())
            .add("orderId", orderId)
            .add("name", orderDetail.data.detail.orderContacts)
        newCall().url(Api.api().complaint)
            .body(param)
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {

                    // A successful complaint shows a tips dialog; an error shows its message.
                    TipsDialog(getThis())
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }

            })
    }

    //获取评价的名字
    private fun getCommentName(selectType: MutableList<String>): String {
        // While name is empty it is replaced rather than appended, so leading empty entries add
        // nothing: ["", "A", "B"] gives "A,B".
        var name = ""
        selectType.forEach {
            name = if (name.isEmpty())
                it
            else
                "$name,$it"
        }
        return name
    }

    companion object {
        /**
         * Launch helper that supplies the "orderId" and "type" extras that initOnCreate reads.
         */
        fun startThis(activity: BaseActivity, orderId: String, type: Int) {

            activity.start(OrderCloseActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("orderId", orderId).putExtra("type", type)
                }
            })
        }
    }
}
