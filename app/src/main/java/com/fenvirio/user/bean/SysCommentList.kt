/*
 * Holds a fastjson-mapped response of code, msg and nested lists of comment names, with defaults
 * for missing fields.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class SysCommentList(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    data class Data(
        @JSONField(name = "list")
        var list: List<List<Item?>?> = listOf()
    ) {
        data class Item(
            @JSONField(name = "commentName")
            var commentName: String = ""
        )
    }
}
