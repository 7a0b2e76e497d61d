/*
 * Models a fastjson-parsed response: a code, a message and data holding a list of priced entries.
 * Every property has a default, so any key absent from the JSON leaves that default in place.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class TimeTypeData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    data class Data(
        @JSONField(name = "list")
        var list: List<Item> = listOf()
    ) {
        /**
         * Fields are mutable vars; categoryId is a string defaulting to "0", while the other ids
         * and amounts are Ints, or a Long for createTime, defaulting to 0.
         */
        data class Item(
            @JSONField(name = "isSelect")
            var isSelect: Boolean = false,
            @JSONField(name = "categoryPriceId")
            var categoryPriceId: Int = 0,
            @JSONField(name = "categoryId")
            var categoryId: String = "0",
            @JSONField(name = "priceDesc")
            var priceDesc: String = "",
            @JSONField(name = "imgUrl")
            var imgUrl: String = "",
            @JSONField(name = "timeLen")
            var timeLen: Int = 0,
            @JSONField(name = "price")
            var price: Int = 0,
            @JSONField(name = "createTime")
            var createTime: Long = 0
        )
    }
}
