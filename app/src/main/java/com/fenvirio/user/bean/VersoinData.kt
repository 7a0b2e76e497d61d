/*
 * Holds a version-check response parsed by fastjson: a success flag, an error code and text, and a
 * nested Detail with version numbers, a version name, a download url and a mandatory flag. Every
 * field has a default, so a missing JSON key leaves zero, false or an empty string.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * @说明: 版本信息类
 */
data class VersoinData (
        @JSONField(name = "flag")
        var flag:Boolean = false,
        @JSONField(name = "errCode")
        var errCode:Int = 0,
        @JSONField(name = "errDesc")
        var errDesc:String = "",
        @JSONField(name = "detail")
        var detail :Detail = Detail()
){
    /**
     * The default Detail() keeps detail set when the JSON has no detail key.
     */
    data class Detail(
            @JSONField(name = "versionCode")
            var versionCode:Int = 0,
            @JSONField(name = "mustVersionCode")
            var mustVersionCode:Int = 0,
            @JSONField(name = "categoryVersion")
            var categoryVersion:Int = 0,
            @JSONField(name = "versionName")
            var versionName:String = "",
            @JSONField(name = "url")
            var url:String = "",
            @JSONField(name = "isMust")
            var isMust:Boolean=false
    )
}
