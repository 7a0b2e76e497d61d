/*
 * Builds the user-side server endpoints on top of ApiHelper and keeps one shared instance in
 * ApiHelper.api. Callers reach it through api(). Creating that instance evaluates every endpoint
 * property once through getServer, so each stored URL is fixed from then on. ImageParser and
 * headParser turn stored image paths into usable strings, and the overrides give ApiHelper its
 * base URL and an optional server list.
 */
package com.fenvirio.user

import com.drarerex.xylibrary.utils.serverApiHelper.ApiHelper

class Api : ApiHelper() {

    companion object {
        var url = "http://apiuser.example"
        private val HTTP = "http"
        val HTTPS = "https"

        /**
         * Reuses the instance already held in ApiHelper.api, or creates one and stores it there.
         * Because of the cast, that shared slot must hold an Api, not some other ApiHelper
         * subclass.
         */
        fun api(): Api {
            return (ApiHelper.api
                ?: Api()).also { ApiHelper.api = it } as Api
        }

        /**
         * Null or empty input yields an empty string. A value already starting with http, which
         * also covers https, is returned unchanged. Any other path reaches getServer with exactly
         * one leading slash, so img/a.png and /img/a.png both become getServer("/img/a.png").
         */
        fun ImageParser(uri: String?) =
            if (uri == null || uri.isEmpty()) {
                ""
            } else {
                when {
                    uri.startsWith(HTTP) -> uri
                    uri.startsWith("/") -> api().getServer(uri)
                    else -> api().getServer("/$uri")
                }
            }

        /**
         * Null is not filtered here, so a null uri is concatenated as the text null between the
         * prefix and postfix.
         */
        fun headParser(uri: String?) =
            ConstStr.headPrefix + uri + ConstStr.headPostfix
    }

    /**
     * Each path goes through getServer once, in this initializer, so changing url later leaves
     * these stored strings as they are.
     */
    val userLogin = getServer(("/user/api/v1/login/userLogin"))
    val loginVerify = getServer(("/user/api/v1/login/loginVerify"))
    val updatePwd = getServer(("/user/api/v1/login/updatePwd"))
    val checkForgetSms = getServer(("/user/api/v1/login/checkForgetSms"))
    val loginToken = getServer(("/user/api/v1/login/loginToken"))
    val loginOut = getServer(("/user/api/v1/login/logut"))
    val headFile = getServer(("/user/api/v1/file/headFile"))
    val smsPush = getServer(("/user/api/v1/sms/smsPush"))
    val nearbyList = getServer(("/user/api/v1/serve/address/nearbyList"))
    val addFeedBack = getServer(("/user/api/v1/feedback/add"))
    val showDetails = getServer(("/user/api/v1/feedback/showDetails"))
    val addAddress = getServer(("/user/api/v1/address/add"))
    val updateAddress = getServer(("/user/api/v1/address/update"))
    val setDefaultAddress = getServer(("/user/api/v1/address/setDefaultAddress"))
    val addressList = getServer(("/user/api/v1/address/list"))
    val addressRemove = getServer(("/user/api/v1/address/remove"))
    val categoryList = getServer(("/user/api/v1/category/list"))
    val priceListList = getServer(("/user/api/v1/category/priceList"))
    val orderAdd = getServer(("/user/api/v1/order/add"))
    val repeatPay = getServer(("/user/api/v1/order/repeatPay"))
    val getCoupons = getServer(("/user/api/v1/coupons/getCoupons"))
    val couponsList = getServer(("/user/api/v1/coupons/list"))
    val couponsAdd = getServer(("/user/api/v1/coupons/add"))
    val couponsUpdate = getServer(("/user/api/v1/coupons/update"))
    val orderList = getServer(("/user/api/v1/order/list"))
    val orderDetails = getServer(("/user/api/v1/order/details"))
    val cancelOrder = getServer(("/user/api/v1/order/cancelOrder"))
    val updateOrder = getServer(("/user/api/v1/order/updateOrder"))
    val collectList = getServer(("/user/api/v1/collect/list"))
    val collectAdd = getServer(("/user/api/v1/collect/add"))
    val collectRemove = getServer(("/user/api/v1/collect/remove"))
    val userInfo = getServer(("/user/api/v1/login/userInfo"))
    val verificationOldPhoneNo = getServer(("/user/api/v1/login/verificationOldPhoneNo"))
    val bingdingNewPhone = getServer(("/user/api/v1/login/bingdingNewPhone"))
    val commentAdd = getServer(("/user/api/v1/comment/add"))
    val complaint = getServer(("/user/api/v1/system/complaint"))
    val infoList = getServer(("/user/api/v1/system/infoList"))
    val sysCommentList = getServer(("/user/api/v1/comment/sysCommentList"))
    val messageDetail = getServer(("/user/api/v1/message/messageDetail"))
    val setNotice = getServer(("/user/api/v1/message/setNotice"))
    val queryNoticeStatus = getServer(("/user/api/v1/message/queryNoticeStatus"))
    val districe = getServer(("/user/api/v1/address/districe"))
    val messageActivity = getServer(("/user/api/v1/message/activity"))
    val schedulingOrder = getServer(("/user/api/v1/system/schedulingOrder"))
    val versionCheck = getServer(("/user/api/v1/system/versionCheck"))

    /**
     * Debug and release builds both return the same mutable url from the companion.
     */
    override fun getDebugUrl() = url

    override fun getReleaseUrl() = url

    /**
     * Appends three fixed server addresses to the list that ApiHelper passes in, then returns that
     * same list. A null list throws at the !! check.
     */
    override fun setOptionUrlList(serverList: MutableList<String>?) = serverList!!.apply {

        serverList += "http://192.168.1.122:8082"

        serverList += "http://192.168.1.151:8081"


        serverList+="http://192.168.1.167"
    }
}
