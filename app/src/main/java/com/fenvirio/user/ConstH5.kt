/*
 * Holds slash-prefixed paths of two H5 pages: user agreement and coupons.
 */
package com.fenvirio.user

/**
 * 描述: h5地址集合
 */

class ConstH5 {

    companion object {

        //注册协议
        val userAgreement = "/html/user_protocol.html"
        //优惠券说明
        val couponExplain = "/html/coupon_description.html"
    }

}
