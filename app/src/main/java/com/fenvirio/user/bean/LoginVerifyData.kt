/*
 * Models a fastjson-bound reply whose data object carries only an Int type, beside code and msg.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class LoginVerifyData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var data: Data = Data()
) {
    data class Data(
        @JSONField(name = "type")
        var type: Int = 0
    )
}
