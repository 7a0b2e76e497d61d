/*
 * Models an order-detail response for fastjson: a code and msg envelope wraps Data, which groups
 * the order's Evaluation, Detail and Info objects. Every property has a default, so keys missing
 * from the JSON keep that default and nested objects start out non-null.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor, and fastjson can then fill the mutable vars by their JSONField key names.
 */
data class OrderDetailData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var data: Data = Data()
) {
    /**
     * Each of the three sections is created eagerly, so code that reads it does not need a null
     * check unless the parser writes null into it.
     */
    data class Data(
        @JSONField(name = "evaluation") var evaluation: Evaluation = Evaluation(),
        @JSONField(name = "detail") var detail: Detail = Detail(),
        @JSONField(name = "info") var info: Info = Info()
    ) {
        /**
         * orderCount is a String with a default of "0", while score is a Double, so callers must
         * convert orderCount before doing any arithmetic with it.
         */
        data class Info(
            @JSONField(name = "serveName") var serveName: String = "",
            @JSONField(name = "score") var score: Double = 0.0,
            @JSONField(name = "phone") var phone: String = "",
            @JSONField(name = "serveUid") var serveUid: Long = 0,
            @JSONField(name = "orderCount") var orderCount: String = "0"
        )

        /**
         * Money amounts are Doubles, and payTime, orderStartTime and orderEndTime are Longs, while
         * statuses and ids are Ints that default to 0.
         */
        data class Detail(
            @JSONField(name = "orderAddress") var orderAddress: String = "",
            @JSONField(name = "orderId") var orderId: String = "",
            @JSONField(name = "payTime") var payTime: Long = 0,
            @JSONField(name = "orderContactsNumber") var orderContactsNumber: String = "",
            @JSONField(name = "orderStatus") var orderStatus: Int = 0,
            @JSONField(name = "categoryPriceId") var categoryPriceId: Int = 0,
            @JSONField(name = "couponsMoney") var couponsMoney: Double = 0.0,
            @JSONField(name = "expendMoney") var expendMoney: Double = 0.0,
            @JSONField(name = "realityMoney") var realityMoney: Double = 0.0,
            @JSONField(name = "arriveStatus") var arriveStatus: Int = 0,
            @JSONField(name = "orderTimeLength") var orderTimeLength: Int = 0,
            @JSONField(name = "orderStart") var orderStart: Int = 0,
            @JSONField(name = "addressLocation") var addressLocation: String = "",
            @JSONField(name = "orderEndTime") var orderEndTime: Long = 0,
            @JSONField(name = "orderContacts") var orderContacts: String = "",
            @JSONField(name = "categoryId") var categoryId: Int = 0,
            @JSONField(name = "orderStartTime") var orderStartTime: Long = 0,
            @JSONField(name = "orderAddressLocation") var orderAddressLocation: String = ""
        )

        /**
         * The score defaults to 5, not 0. When no evaluation is present, it therefore reads as a
         * score of 5 with empty text.
         */
        data class Evaluation(
            @JSONField(name = "score") var score: Int = 5,
            @JSONField(name = "commentName") var commentName: String = "",
            @JSONField(name = "commentId") var commentId: Int = 0,
            @JSONField(name = "content") var content: String = ""
        )
    }
}
