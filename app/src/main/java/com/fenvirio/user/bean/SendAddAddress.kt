/*
 * Holds an address payload for fastjson. gender and isDefault are strings that default to "1" and
 * "0", and id defaults to an empty string.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class SendAddAddress(
        @JSONField(name = "id")
        var id:String = "",

        @JSONField(name = "addressName")
        var addressName:String = "",

        @JSONField(name = "addressPhone")
        var addressPhone:String = "",

        @JSONField(name = "gender")
        var gender:String = "1",

        @JSONField(name = "isDefault")
        var isDefault:String = "0"

)
