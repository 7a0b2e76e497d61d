package com.fenvirio.user

/**
 * 描述: 标识、请求码与调度 xml 名称
 */

class ConstSize {

    companion object {

        //调度 xml 的元素名
        val dispatcher = "dispatcher"
        val apiuser = "apiuser"
        val xiaogeavatar = "xiaogeavatar"
        val pocserver = "pocserver"
        val mobiledomain = "mobiledomain"
        //调度 xml 的属性名
        val url = "url"
        val ip = "ip"
        val audioport = "audioport"

        //支付宝回调 Handler 的 what
        val SDK_PAY_FLAG = 1
        val SDK_AUTH_FLAG = 2
        //支付宝 resultStatus：9000 成功，6001 用户取消
        val apiCodeSuccess = "9000"
        val apiCodeCancel = "6001"

        //定位权限请求码
        val MY_PERMISSION_REQUEST_CODE = 100
        //GPS 设置页的 requestCode
        val SETTING_PERMISSION = 101
        //两次返回键退出的间隔（毫秒）
        val exitPressWaitTime = 2000L
    }

}
