/*
 * Maps a fastjson response into code, msg and a data list of Item entries, each carrying a date's
 * morning and afternoon times and status codes.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class DateListData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var data: Data = Data()
) {
    data class Data(
        @JSONField(name = "list") var list: List<Item> = listOf()
    ) {
        data class Item(
            @JSONField(name = "monthDate") var monthDate: String = "",
            @JSONField(name = "month") var month: String = "",
            @JSONField(name = "dateTime") var dateTime: String = "",
            @JSONField(name = "afternoonStatus") var afternoonStatus: Int = 0,
            @JSONField(name = "isSelect") var isSelect: Boolean = false,
            @JSONField(name = "morningStatus") var morningStatus: Int = 0,
            @JSONField(name = "morningTime") var morningTime: String = "",
            @JSONField(name = "status") var status: Int = -1,
            @JSONField(name = "week") var week: Int = 0,
            @JSONField(name = "afternoonTime") var afternoonTime: String = ""
        )
    }
}
