/*
 * Models a category list response deserialized with fastjson, where each @JSONField name maps a
 * JSON key to a property and defaults fill any missing keys.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class CategoryListData(
    @JSONField(name = "code")
    var code: Int = 0,
    @JSONField(name = "msg")
    var msg: String = "",
    @JSONField(name = "data")
    var data: Data = Data()
) {
    /**
     * A response without a list key keeps the empty default list, so callers can iterate without a
     * null check.
     */
    data class Data(
        @JSONField(name = "list")
        var list: List<Item> = listOf()
    ) {
        /**
         * A missing categoryId reads as 0.
         */
        data class Item(
            @JSONField(name = "categoryDescUrl")
            var categoryDescUrl: String = "",
            @JSONField(name = "categoryLabel")
            var categoryLabel: String = "",
            @JSONField(name = "categoryImgUrl")
            var categoryImgUrl: String = "",
            @JSONField(name = "categoryName")
            var categoryName: String = "",
            @JSONField(name = "categoryId")
            var categoryId: Int = 0,
            @JSONField(name = "categoryDesc")
            var categoryDesc: String = ""
        )
    }
}
