/*
 * Shows a paged, pull-to-refresh list of orders, filtered by an order type passed in the launching
 * intent. startThis stores that type in the intent, and initOnCreate reads it both to pick the
 * toolbar title and to send it as the orderStatus request parameter. An XAdapter binds each order
 * row and routes taps to the detail, close or repay screens according to payStatus and
 * orderStatus. An XRefresher loads the pages and parses each one through setListData, which also
 * toggles the empty view using the shared isPage flag. An event named "RefreshOrderList" reloads
 * the list.
 */
package com.fenvirio.user.ui.activity.order

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.OrderListData
import com.fenvirio.user.bean.OrderListData.Data.Item
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.views.date.DateUtils
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher
import org.jetbrains.anko.find

/**
 * 用户端，订单列表
 */
class OrderListActivity : BaseActivity() {

    // 标记是否已加载到数据
    private var isPage: Boolean = false

    /**
     * Stays null until initOnCreate creates it and hands it to the XRefresher.
     */
    private var adapter: XAdapter<Item>? = null

    companion object {
        /**
         * Only types 0 to 3 pick a toolbar title, but any value is still sent unchanged as the
         * orderStatus parameter.
         */
        fun startThis(activity: BaseActivity, type: Int) {
            activity.start(OrderListActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    // 传递订单类型
                    intent.putExtra("type", type)
                }
            })
        }
    }

    override fun setActivityLayout(): Int = R.layout.layout_appbar_refresher

    override fun initOnCreate(savedInstanceState: Bundle?) {
        // When no extra is present the default 0 is used, which gives the serviceWaitOrder title.
        val type = intent.getIntExtra("type", 0)
        when (type) {
            0 -> find<Toolbar>(R.id.toolbar).setTitle(getString(R.string.serviceWaitOrder))
            1 -> find<Toolbar>(R.id.toolbar).setTitle(getString(R.string.serviceAlreadyOrder))
            2 -> find<Toolbar>(R.id.toolbar).setTitle(getString(R.string.waitForPayOrder))
            3 -> find<Toolbar>(R.id.toolbar).setTitle(getString(R.string.allOrder))
        }
        setSupportActionBar(find(R.id.toolbar))
        // The !! depends on setSupportActionBar having just installed the toolbar, so this call
        // must come after it.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(find<AppBarLayout>(R.id.appbar))
        adapter = object : XAdapter<Item>(getThis()) {
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                // The handlers call getCurrentItem(holder) when the click happens rather than
                // capturing the item at bind time, so a recycled holder acts on the order it
                // currently shows.
                holder!!.setClick(R.id.llItem, View.OnClickListener {
                    // 点击 item
                    if (getCurrentItem(holder).payStatus == 1) {
                        // Only paid orders (payStatus 1) react to a row tap. orderStatus 1 and 2
                        // both open OrderCloseActivity, passing 0 and 1 respectively, while status
                        // 3 or any unlisted value does nothing.
                        when (getCurrentItem(holder).orderStatus) {
                            0 -> OrderDetailActivity.startThis(getThis(), getCurrentItem(holder).orderId)
                            1 -> OrderCloseActivity.startThis(getThis(), getCurrentItem(holder).orderId, 0)
                            2 -> OrderCloseActivity.startThis(getThis(), getCurrentItem(holder).orderId, 1)
                            4 -> OrderDetailActivity.startThis(getThis(), getCurrentItem(holder).orderId)
                        }
                    }
                }).setClick(R.id.tvPay, View.OnClickListener {
                    // 点击 支付
                    val orderId = getCurrentItem(holder).orderId
                    // The button is only visible for unpaid orders that are not closed, because of
                    // the visibility rule set in bindingHolder.
                    OrderRepeatPayActivity.startThis(getThis(), orderId, getCurrentItem(holder).payMethod)
                })
            }

            @Suppress("DEPRECATION")
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!![pos]
                // The arrow and the state text share one selected condition: unpaid, orderStatus
                // 2, or orderStatus 3.
                holder!!.setText(R.id.tvServiceType, item.categoryTypeName)
                        .setText(R.id.tvServiceDateOne, DateUtils().patternDateOne(item.orderStartTime))
                        .setText(R.id.tvServiceDateTwo, DateUtils().patternDateOne(item.orderEndTime))
                        .setSelected(R.id.ivArrow, item.payStatus == 0 || item.orderStatus == 2 || item.orderStatus == 3)
                        .setSelected(R.id.tvServiceState, item.payStatus == 0 || item.orderStatus == 2 || item.orderStatus == 3)
                        .setVisibility(R.id.tvPay, if (item.payStatus == 0 && item.orderStatus != 3) View.VISIBLE else View.GONE)
                        .setText(R.id.tvServiceState, when {
                            // Branch order matters here. Closed (3) is checked before unpaid, so
                            // an unpaid closed order reads orderClose, and unpaid wins over every
                            // service state.
                            item.orderStatus == 3 -> getString(R.string.orderClose)
                            item.payStatus == 0 -> getString(R.string.waitForPay)
                            item.orderStatus == 0 -> getString(R.string.serviceWait)
                            item.orderStatus == 1 -> getString(R.string.serviceAlready)
                            item.orderStatus == 4 -> getString(R.string.beingInservice)
                            else -> getString(R.string.orderClose)
                        })
                // "Same day" is decided by comparing these formatted strings, so it depends
                // entirely on what patternDateOne outputs.
                val orderStartTime = DateUtils().patternDateOne(item.orderStartTime)
                val orderEndTime = DateUtils().patternDateOne(item.orderEndTime)
                val timeDifference = item.orderEndTime - item.orderStartTime
                // A recycled row may still show a second day from an earlier order.
                holder.setVisibility(R.id.llServiceTwo, View.GONE)
                // The threshold is 14,400,000, in the same units as orderStartTime and
                // orderEndTime. A difference of exactly 14,400,000 is not greater than it, so it
                // takes the single half-day branch below.
                if (timeDifference > 4 * 60 * 60 * 1000) {
                    if (orderStartTime == orderEndTime) {
                        // 说明是同一天
                        holder.setText(R.id.tvServiceTimeOne, getString(R.string.morning) + "  " + getString(R.string.afternoon))
                    } else {
                        // 说明是两天
                        holder.setVisibility(R.id.llServiceTwo, View.VISIBLE)
                        // A two-date span shows afternoon on the first date and morning on the
                        // second.
                        holder.setText(R.id.tvServiceTimeOne, getString(R.string.afternoon))
                                .setText(R.id.tvServiceTimeTwo, getString(R.string.morning))
                    }
                } else {
                    // The half of day comes from the start hour: an hour of 11 gives morning,
                    // while 12 or later gives afternoon.
                    holder.setText(R.id.tvServiceTimeOne, if (DateUtils().timeHour(item.orderStartTime) < 12) getString(R.string.morning) else getString(R.string.afternoon))
                }
            }

            // Every row uses the same view type and layout.
            override fun getViewTypeUnitForLayout(item: Item?): ViewTypeUnit = ViewTypeUnit(0, R.layout.item_order_list)
        }
        // setLoadMore turns on paging, so setListData runs once for each page loaded.
        find<XRefresher>(R.id.xRefresher).setup(getThis(), adapter).setLoadMore()
                .setRefreshRequest(object : RefreshRequest<Item>() {
                    override fun setListData(json: JSONObject?): List<Item> {
                        val orderData = JSON.parseObject(json.toString(), OrderListData::class.java)
                        // The empty view appears only when this page is empty and no earlier page
                        // had items. For example, if page 1 had orders and page 2 comes back
                        // empty, isPage is already true, so the view stays hidden.
                        find<LinearLayout>(R.id.llNoData).visibility = if (orderData.data.list.isNotEmpty() || isPage) View.GONE else View.VISIBLE
                        // isPage is updated only after the line above has read its previous value.
                        if (orderData.data.list.isNotEmpty()) isPage = true
                        find<TextView>(R.id.tvNoData).text = getString(R.string.noOrderData)
                        return orderData.data.list
                    }

                    override fun setRequestParamsReturnUrl(params: Param?): String {
                        // The type from the intent is sent as orderStatus on every page request.
                        params!!.add("orderStatus", type.toString())
                        // A first-page load starts over, so an empty answer shows the empty view again.
                        if (params["currentPage"] == "1") isPage = false
                        return Api.api().orderList
                    }
                })
        // Starts the first load.
        find<XRefresher>(R.id.xRefresher).refresh()
    }

    override fun useEventBus(): Boolean = true

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // The !! throws if a null event is delivered. Any event with this exact name reloads the
        // list.
        if (event!!.eventName == "RefreshOrderList") {
            find<XRefresher>(R.id.xRefresher).refresh()
        }
    }

}
