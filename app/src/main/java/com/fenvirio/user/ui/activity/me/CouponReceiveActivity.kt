/*
 * Shows the user's service coupons in a refreshable, pageable list and lets them redeem a code for
 * a new coupon. initOnCreate builds the adapter, hands it to xRefresher with a request aimed at
 * the couponsList endpoint, triggers the first load and then wires the listeners. Redeeming posts
 * the entered code to couponsAdd, and a success refreshes the list so the new coupon appears. The
 * redeem button is locked for three seconds after each accepted tap. Tapping the title opens the
 * coupon introduction page, whose link HomePageData stores in BaseUtils.
 */
package com.fenvirio.user.ui.activity.me

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.CouponReceiveData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.ui.activity.photo.WebViewActivity
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import kotlinx.android.synthetic.main.activity_coupon_receive.*
import okhttp3.Call
import okhttp3.Response

/**
 * 服务券
 */
class CouponReceiveActivity : BaseActivity() {


    companion object {
        /**
         * Opens this screen from any BaseActivity without passing extras.
         */
        fun startThis(activity: BaseActivity) {
            activity.start(CouponReceiveActivity::class.java)
        }
    }

    /**
     * Assigned in initOnCreate before xRefresher.setup, which must receive the initialized
     * adapter.
     */
    private lateinit var adapter: XAdapter<CouponReceiveData.Data.Item>

    override fun setActivityLayout(): Int {
        return R.layout.activity_coupon_receive
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)
        tvTitle.text = getString(R.string.illustrate)

        adapter = object : XAdapter<CouponReceiveData.Data.Item>(getThis()) {
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<CouponReceiveData.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item: CouponReceiveData.Data.Item = dataList!![pos]
                holder!!.setText(R.id.tvServiceType, getString(R.string.serviceVoucher) + item.categoryTypeName)
                        .setText(R.id.tvDate, DateUtils().timeDateToDay(item.validTime) + "-" + DateUtils().timeDateToDay(item.uselessTime))
                        .setText(R.id.tvSum, getString(R.string.yuan) + item.couponsMoney.toString())
                        .setText(R.id.tvUseArea, item.coupronsDistrictName)
                        .setText(R.id.tvUseStyle, item.couponsName)
                        .setFormat(R.id.tvMan, R.string.satisfyCoupon, item.couponsDecon.toString())

                // 剩余不超过3天时显示剩余天数提示
                val t = item.uselessTime - DateUtils().currentTime
                // Both markers are made visible on every bind and hidden only in the final else,
                // so their state depends only on the current item.
                holder.setVisibility(R.id.llSurplusDay, View.VISIBLE)
                holder.setVisibility(R.id.ivDashed, View.VISIBLE)
                // t is the number of milliseconds left until uselessTime, and the bounds are 3, 2
                // and 1 days at 86400000 per day. For example, 2.5 days (216000000) shows three
                // and 1.5 days (129600000) shows two. Any value under 86400000 shows one.
                if (t <= 259200000) {
                    if (t >= 172800000) {
                        holder.setText(R.id.tvSurplusDay, getString(R.string.three))
                    } else {
                        if (t <= 172800000 && t >= 86400000) {
                            holder.setText(R.id.tvSurplusDay, getString(R.string.two))
                        } else {
                            holder.setText(R.id.tvSurplusDay, getString(R.string.one))
                        }
                    }
                } else {
                    // More than three days (259200000 ms) left, so no countdown marker is shown.
                    holder.setVisibility(R.id.llSurplusDay, View.GONE)
                    holder.setVisibility(R.id.ivDashed, View.GONE)
                }
            }

            override fun getViewTypeUnitForLayout(item: CouponReceiveData.Data.Item?): ViewTypeUnit {
                // Every item uses the same layout under view type 0.
                return ViewTypeUnit(0, R.layout.item_coupon_receive)
            }
        }
        // setLoadMore enables paging, and each page's items come from data.list of the parsed
        // response.
        xRefresher.setup(getThis(), adapter)
                .setLoadMore()
                .setRefreshRequest(object : RefreshRequest<CouponReceiveData.Data.Item>() {
                    override fun setListData(json: JSONObject?): List<CouponReceiveData.Data.Item> {
                        val couponReceiveData = JSON.parseObject(json.toString(), CouponReceiveData::class.java)
                        return couponReceiveData.data.list
                    }

                    override fun setRequestParamsReturnUrl(params: Param?): String {
                        return Api.api().couponsList
                    }
                })
        // Starts the first load; it runs again after each successful redemption.
        xRefresher.refresh()

        setListener()
    }

    private fun setListener() {
        etRedeemCode.addTextChangedListener(object : TextChangedListener() {
            override fun afterTextChange(s: Editable) {
                // The button looks and acts enabled only while the field has text.
                tvRedeemCode.isSelected = s.isNotEmpty()
                tvRedeemCode.isEnabled = s.isNotEmpty()
            }
        })

        tvRedeemCode.setOnClickListener {
            // This guard is still needed because the timer below re-enables the button after 3000
            // ms even if the field was cleared in the meantime.
            if (etRedeemCode.text.isEmpty()) {
                To.show(getString(R.string.pleaseInputCouponCode))
            } else {
                // Locks the button for 3000 ms to stop repeated taps; the timer re-enables it
                // whether or not the request has finished or succeeded.
                tvRedeemCode.isEnabled = false
                couponReceive()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        tvRedeemCode.isEnabled = true
                    }
                }, 3000)

            }
        }
        tvTitle.setOnClickListener {
            // Opens the link that HomePageData.getInfoListData fills from entry 11 of the info
            // list.
            WebViewActivity.startThis(getThis(), BaseUtils.couponIntroduction)
        }

    }


    /**
     * 功能：服务券兑换
     */
    fun couponReceive() {
        // Sends the current text of etRedeemCode as the code parameter; the field is not cleared
        // afterwards.
        newCall()
                .url(Api.api().couponsAdd)
                .body(Param().add("code", etRedeemCode.text.toString()))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        To.show(getString(R.string.couponReceiveSuccess))
                        // Reloads the list from the start so the redeemed coupon shows.
                        xRefresher.refresh()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        // Shows the message carried in the error response.
                        To.showMsg(json)
                    }
                })

    }
}
