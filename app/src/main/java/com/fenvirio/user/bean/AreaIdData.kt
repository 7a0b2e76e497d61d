/*
 * Models a JSON reply made of a code, a message and a nested object of province, city and area
 * ids, mapped by fastjson.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class AreaIdData(
    @JSONField(name = "code")
    var code: Int=0,
    @JSONField(name = "msg")
    var msg: String="",
    @JSONField(name = "data")
    var `data`: Data=Data()
) {
    /**
     * Each id is 0 until fastjson fills it.
     */
    data class Data(
        @JSONField(name = "provinceid")
        var provinceid: Long=0L,
        @JSONField(name = "cityid")
        var cityid: Long=0L,
        @JSONField(name = "areaid")
        var areaid: Long=0L
    )
}
