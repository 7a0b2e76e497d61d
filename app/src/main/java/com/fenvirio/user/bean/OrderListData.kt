/*
 * Models an order-list response for fastjson: the outer envelope carries a code and message, its
 * data wraps a list of order items, and each JSONField name binds one JSON key to its property.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and fastjson can fill the
 * var properties through setters; keys absent from the JSON keep these defaults.
 */
data class OrderListData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var `data`: Data = Data()
) {
    data class Data(
        @JSONField(name = "list") var list: List<Item> = emptyList()
    ) {
        data class Item(
            @JSONField(name = "categoryType") var categoryType: Int = 0,
            @JSONField(name = "orderId") var orderId: String = "",
            @JSONField(name = "payMethod") var payMethod: Int = 0,
            @JSONField(name = "categoryTypeName") var categoryTypeName: String = "",
            @JSONField(name = "orderStart") var orderStart: Int = 0,
            @JSONField(name = "orderStatus") var orderStatus: Int = 0,
            @JSONField(name = "orderEndTime") var orderEndTime: Long = 0L,
            @JSONField(name = "payStatus") var payStatus: Int = 0,
            @JSONField(name = "categoryDesc") var categoryDesc: String = "",
            @JSONField(name = "orderStartTime") var orderStartTime: Long = 0L
        )
    }
}
