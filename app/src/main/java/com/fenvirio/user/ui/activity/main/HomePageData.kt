/*
 * Loads the server's info list and copies entries into static BaseUtils fields by their position
 * in the list, so other screens can read those links later. It also offers a login check based on
 * the stored account. getInfoListData runs asynchronously through the activity's newCall chain and
 * changes nothing until a successful response arrives. isLogin is read synchronously and may open
 * the login screen as a side effect.
 */
package com.fenvirio.user.ui.activity.main

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.bean.InfoListDate
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.LoginActivity
import com.fenvirio.user.utils.BaseUtils
import com.drarerex.xylibrary.okHttp.OkResponseListener
import okhttp3.Call
import okhttp3.Response

/**
 * 功能：首页数据
 */
class HomePageData(private val activity: BaseActivity) {

    /**
     * Fields are written only in the success callback; the method returns at once, and callers get
     * no signal of when or whether the values arrive.
     */
    fun getInfoListData() {
        activity.newCall()
                .url(Api.api().infoList)
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val infoListDate = JSON.parseObject(json.toString(), InfoListDate::class.java)  //列表下标 0:登录密码变更以后显示；1：更换手机变更以后页面分享的内容；2：取消账号变更以后页面分享的内容；3：新增地址页面的内容；4：服务介绍 5：退款退货 6：优惠券使用规则 7：预定成功页面内容 8:取消订单以后弹出的信息 9:APP内容包括账号协议，帮助，课堂介绍等 10：关于我们 11：服务券介绍 12:惊喜规则 13:最新活动
                        // Entries are read by fixed index, so a list with fewer than 14 entries
                        // leaves every BaseUtils field untouched, servePhone included; entries
                        // beyond index 13 are seen only by the loop below.
                        if (infoListDate.data.list.size >= 14) {
                            BaseUtils.loginPassword = infoListDate.data.list[0].infoUrl
                            BaseUtils.changePhone = infoListDate.data.list[1].infoUrl
                            BaseUtils.afterCancel = infoListDate.data.list[2].infoUrl
                            BaseUtils.addAdress = infoListDate.data.list[3].infoUrl
                            BaseUtils.serviceIntroduction = infoListDate.data.list[4].infoUrl
                            BaseUtils.returnRefund = infoListDate.data.list[5].infoUrl
                            BaseUtils.couponUse = infoListDate.data.list[6].infoUrl
                            BaseUtils.reservationSuccess = infoListDate.data.list[7].infoUrl
                            BaseUtils.cancelOrder = infoListDate.data.list[8].infoUrl
                            BaseUtils.userProtocol = infoListDate.data.list[9].infoUrl
                            BaseUtils.aboutUs = infoListDate.data.list[10].infoUrl
                            BaseUtils.couponIntroduction = infoListDate.data.list[11].infoUrl
                            BaseUtils.rewardrules = infoListDate.data.list[12].infoUrl
                            BaseUtils.latestEvents = infoListDate.data.list[13].infoUrl

                            // Scans every entry instead of using a fixed index; if several entries
                            // have infoType 8, the last one wins.
                            for (i in infoListDate.data.list) {
                                //客服电话
                                if (i.infoType == 8) {
                                    BaseUtils.servePhone = i.infoContent
                                }
                            }
                        }
                    }

                    // Errors are ignored, so values stored by an earlier successful call stay in
                    // place.
                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    }
                })
    }


    /**
     * 功能：是否登录,未登录转至登录页面
     */
    val isLogin: Boolean get() {
        // An empty stored account counts as logged out: the getter launches LoginActivity and
        // returns false, so each read while logged out opens the login screen again.
        return if (SP.getAccountSP().getString("account").isEmpty()) {
            LoginActivity.startThis(activity)
            false
        } else {
            true
        }
    }
}
