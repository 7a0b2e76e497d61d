/*
 * Maps a payment response for fastjson: a code and msg envelope around a Data payload holding a
 * Wexing block, an alipay string and an orderId. Every field has a default, so keys missing from
 * the JSON leave empty strings or zero instead of null.
 */
package com.fenvirio.user.bean

import com.alibaba.fastjson.annotation.JSONField

data class Payment(

        @JSONField(name = "code")
        var code:Int = 0,

        @JSONField(name = "msg")
        var msg:String = "",

        @JSONField(name = "data")
        var `data`:Data = Data()
){
    data class Data(
            @JSONField(name = "wexing")
            var wexing:Wexing = Wexing(),

            @JSONField(name = "alipay")
            var alipay:String = "",

            @JSONField(name = "orderId")
            var orderId:String = ""
    ){
        /**
         * Holds the prepay fields partnerid, prepayid, noncestr, timestamp and sign as strings.
         * The JSON key "package" is bound to packageX, which keeps "Sign=WXPay" when that key is
         * absent.
         */
        data class Wexing(
                @JSONField(name = "package")
                var packageX:String = "Sign=WXPay",


                @JSONField(name = "sign")
                var sign:String = "",

                @JSONField(name = "partnerid")
                var partnerid:String = "",

                @JSONField(name = "prepayid")
                var prepayid:String = "",

                @JSONField(name = "noncestr")
                var noncestr:String = "",

                @JSONField(name = "timestamp")
                var timestamp:String = ""

        )
    }

}
