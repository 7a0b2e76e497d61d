/*
 * Maps a JSON message with type, clientId and a nested data object onto fastjson-annotated fields.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class MessageData(
    @JSONField(name = "type")
    var type: String = "",
    @JSONField(name = "clientId")
    var clientId: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    /**
     * All parameters have defaults, so Kotlin also generates a no-argument constructor; appType
     * defaults to 1, not 0.
     */
    data class Data(
        @JSONField(name = "userName")
        var userName: String = "",
        @JSONField(name = "password")
        var password: String = "",
        @JSONField(name = "appType")
        var appType: Int = 1,
        @JSONField(name = "status")
        var status: String = ""
    )
}
