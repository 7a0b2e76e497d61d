/*
 * Maps a response envelope of code, msg and data onto fastjson-annotated fields, where data holds
 * a list of message items; every parameter has a default, so each class also gets a no-argument
 * constructor.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class MessageListData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    /**
     * The list defaults to an empty read-only list, not null.
     */
    data class Data(
        @JSONField(name = "list")
        var `list`: List<Item> = listOf()
    ) {
        /**
         * The snake_case key display_status maps to displayStatus; createTime is a Long that
         * defaults to 0, as do the other numeric fields.
         */
        data class Item(
            @JSONField(name = "messageType")
            var messageType: Int = 0,
            @JSONField(name = "messageFormat")
            var messageFormat: String = "",
            @JSONField(name = "createTime")
            var createTime: Long = 0,
            @JSONField(name = "orderid")
            var orderid: String = "",
            @JSONField(name = "messageTypeName")
            var messageTypeName: String = "",
            @JSONField(name = "display_status")
            var displayStatus: Int = 0,
            @JSONField(name = "messageContent")
            var messageContent: String = "",
            @JSONField(name = "addressUrl")
            var addressUrl: String = "",
            @JSONField(name = "url")
            var url: String = ""
        )
    }
}
