/*
 * Models a fastjson-parsed response whose data carries two counts and a phone string; missing keys
 * keep each property's default.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class UserInfo(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    /**
     * Both counts stay 0 and servePhone keeps its preset string when their keys are missing.
     */
    data class Data(
        @JSONField(name = "collectCount")
        var collectCount: Int = 0,
        @JSONField(name = "servePhone")
        var servePhone: String = "0123-45678900",
        @JSONField(name = "couponsCount")
        var couponsCount: Int = 0
    )
}
