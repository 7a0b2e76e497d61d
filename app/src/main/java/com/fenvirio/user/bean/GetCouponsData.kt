/*
 * Maps a fastjson coupon response into code, msg and data holding deductionMoney, couponsMoney and
 * userCouponsId; missing keys keep their zero or empty defaults.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class GetCouponsData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var data: Data = Data()
) {
    data class Data(
        @JSONField(name = "deductionMoney") var deductionMoney: Double = 0.0,
        @JSONField(name = "userCouponsId") var userCouponsId: Int = 0,
        @JSONField(name = "couponsMoney") var couponsMoney: Double = 0.0
    )
}
