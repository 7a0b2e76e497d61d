/*
 * Maps a code, msg and nested settings record from JSON via fastjson, with a default for each
 * field when its key is absent.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class NotificationsData(
    @JSONField(name="code")
    var code: Int = 0,
    @JSONField(name="msg")
    var msg: String = "",
    @JSONField(name="data")
    var data: Data = Data(),
) {
    data class Data(
        @JSONField(name="id")
        var id: Int = 0,
        @JSONField(name="uid")
        var uid: Int = 0,
        @JSONField(name="isopenPhoneConfirm")
        var openPhoneConfirm: Boolean = false,
        @JSONField(name="isopenMessagePush")
        var openMessagePush: Boolean = false
    )
}
