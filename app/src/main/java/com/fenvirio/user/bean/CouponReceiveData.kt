/*
 * Describes a coupon-list JSON response for fastjson, nesting a status envelope, a data holder and
 * a list of items. Each @JSONField name binds a property to that exact JSON key.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * Every property has a default, so Kotlin generates a no-argument constructor, and a key absent
 * from the JSON keeps its default, such as data staying an empty Data.
 */
data class CouponReceiveData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var `data`: Data = Data()
) {
    /**
     * The list starts empty, so a payload without "list" yields zero items instead of null.
     */
    data class Data(
        @JSONField(name = "list") var list: List<Item> = listOf()
    ) {
        /**
         * One coupon entry whose numeric fields default to zero and text fields to an empty string
         * when their keys are missing.
         */
        data class Item(
            @JSONField(name = "userConponsId") var userConponsId: Int = 0,
            @JSONField(name = "coupronsDistrictProvince")
            var coupronsDistrictProvince: Int = 0,
            @JSONField(name = "coupronsDistrictAreas")
            var coupronsDistrictAreas: Int = 0,
            @JSONField(name = "categoryTypeName") var categoryTypeName: String = "",
            @JSONField(name = "coupronsDistrictCity")
            var coupronsDistrictCity: Int = 0,
            @JSONField(name = "coupronsType") var coupronsType: Int = 0,
            @JSONField(name = "validTime") var validTime: Long = 0L,
            @JSONField(name = "couponsDecon") var couponsDecon: Double = 0.0,
            @JSONField(name = "uselessTime") var uselessTime: Long = 0L,
            @JSONField(name = "couponsName") var couponsName: String = "",
            @JSONField(name = "couponsMoney") var couponsMoney: Double = 0.0,
            @JSONField(name = "coupronsDistrictName")
            var coupronsDistrictName: String = ""
        )
    }
}
