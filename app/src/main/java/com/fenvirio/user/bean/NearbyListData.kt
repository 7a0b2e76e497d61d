/*
 * Maps a nearby-search response through fastjson: a code and msg envelope around Data, which holds
 * the Nearby list and a count. Defaults keep absent fields non-null.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class NearbyListData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var `data`: Data = Data()
) {
    /**
     * count is read as its own field and is never checked against the size of nearbyList.
     */
    data class Data(
        @JSONField(name = "nearbyList")
        var nearbyList: List<Nearby> = listOf(),
        @JSONField(name = "count")
        var count: Int = 0
    ) {
        /**
         * One result: a distance, coordinates, and memberByString kept as an unparsed string.
         */
        data class Nearby(
            @JSONField(name = "distance")
            var distance: Double = 0.0,
            @JSONField(name = "latitude")
            var latitude: Double = 0.0,
            @JSONField(name = "longitude")
            var longitude: Double = 0.0,
            @JSONField(name = "memberByString")
            var memberByString: String = ""
        )
    }
}
