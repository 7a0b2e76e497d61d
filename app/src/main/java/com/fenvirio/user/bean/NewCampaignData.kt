/*
 * Maps a campaign-list response through fastjson: a code and msg envelope around Data, whose list
 * holds Item entries. Every field has a default, so absent keys leave empty values.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class NewCampaignData(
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
        data class Item(
            @JSONField(name = "coverPicture")
            var coverPicture: String = "",
            @JSONField(name = "description")
            var description: String = "",
            @JSONField(name = "beginTime")
            var beginTime: Long = 0L,
            @JSONField(name = "endTime")
            var endTime: Long = 0L,
            @JSONField(name = "title")
            var title: String = "",
            @JSONField(name = "url")
            var url: String = ""
        )
    }
}
