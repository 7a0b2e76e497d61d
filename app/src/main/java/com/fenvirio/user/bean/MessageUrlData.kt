/*
 * fastjson binds an image URL and an address URL, each defaulting to empty.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class MessageUrlData(
    @JSONField(name = "imageUrl")
    var imageUrl: String = "",
    @JSONField(name = "addressUrl")
    var addressUrl: String = ""
)
