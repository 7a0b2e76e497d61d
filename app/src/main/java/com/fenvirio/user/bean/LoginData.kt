/*
 * Models a fastjson-bound login reply: code and msg beside a data object with user id, register
 * value, phone, name, head photo, token and a Long effective time.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class LoginData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var data: Data = Data()
) {
    /**
     * Every property has a default, so Kotlin also generates a no-argument constructor for Data.
     */
    data class Data(
        @JSONField(name = "userid")
        var userid: Int = 0,
        @JSONField(name = "register")
        var register: Int = 0,
        @JSONField(name = "phone")
        var phone: String = "",
        @JSONField(name = "userName")
        var userName: String = "",
        @JSONField(name = "headphoto")
        var headphoto: String = "",
        @JSONField(name = "token")
        var token: String = "",
        @JSONField(name = "effectiveTime")
        var effectiveTime: Long = 0
    )
}
