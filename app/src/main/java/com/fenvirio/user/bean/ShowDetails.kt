package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * Every property has a default so fastjson can build the object through the no-argument
 * constructor; a response missing "data" leaves an empty Data rather than null.
 */
data class ShowDetails(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    data class Data(
        @JSONField(name = "list")
        var list: List<Item> = emptyList(),
        @JSONField(name = "feedBackId") var feedBackId : Int = 0,
    ) {
        /**
         * Absent fields in a list entry stay "" for type and message and 0 for sendTime, so
         * callers cannot tell a missing time from zero.
         */
        data class Item(
            @JSONField(name = "type") var type : String = "",
            @JSONField(name = "message")
            var message: String = "",
            @JSONField(name = "sendTime")
            var sendTime: Long = 0,
        )
    }
}

//这个 data class 是用来表示 JSON 数据的一个对象，其中包含一个 int 类型的 code 字段，一个 String 类型的 msg 字段，以及一个 Data 类型的 data 字段。
//
//Data 类也是一个 data class，它表示 data 字段中的数据结构。它包含一个 List<Item> 类型的 list 字段和一个 int 类型的 feedBackId 字段。
//
//Item 类也是一个 data class，它表示 list 中的每个元素的数据结构。它包含三个字段：string 类型的 type 字段、string 类型的 message 字段和 long 类型的 sendTime 字段。
