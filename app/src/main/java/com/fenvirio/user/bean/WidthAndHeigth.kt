/*
 * Holds a width and height pair read from fastjson keys, both defaulting to zero.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class WidthAndHeigth (
        @JSONField(name = "width")
        var width:Int = 0,
        @JSONField(name = "height")
        var height:Int = 0
)
