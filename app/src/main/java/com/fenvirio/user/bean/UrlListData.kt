/*
 * Pairs a url with a title, both left as empty strings when absent.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class UrlListData(
    @JSONField(name = "url")
    var url: String = "",
    @JSONField(name = "title")
    var title: String = ""
)
