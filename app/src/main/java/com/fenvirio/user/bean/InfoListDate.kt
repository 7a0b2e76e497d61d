/*
 * Models a fastjson-bound reply: code and msg beside a data object whose list holds info items
 * with id, type, URL, content and two Long timestamps.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class InfoListDate(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var data: Data = Data()
) {
    /**
     * The list defaults to an empty list, so a reply without that key still iterates with zero
     * items.
     */
    data class Data(
        @JSONField(name = "list")
        var list: List<Item> = listOf()
    ) {
        data class Item(
            @JSONField(name = "id")
            var id: Int = 0,
            @JSONField(name = "infoType")
            var infoType: Int = 0,
            @JSONField(name = "infoUrl")
            var infoUrl: String = "",
            @JSONField(name = "infoContent")
            var infoContent: String = "",
            @JSONField(name = "createTime")
            var createTime: Long = 0,
            @JSONField(name = "updateTime")
            var updateTime: Long = 0
        )
    }
}
