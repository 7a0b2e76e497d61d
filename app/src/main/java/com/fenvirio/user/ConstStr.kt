package com.fenvirio.user

/**
 * 描述: 字符串配置
 */

class ConstStr {

    /**
     * headPrefix, host, port and mobiledomain start empty and are filled from the dispatcher
     * document (XMLService) at start-up.
     */
    companion object {

        //头像地址前缀（调度下发）与后缀
        var headPrefix = ""
        /**
         * headPostfix is empty, so headParser yields headPrefix + uri. For example, "p/" and
         * "a.png" give "p/a.png".
         */
        val headPostfix = ""
        //Bugly appId
        val appId = "YOUR_BUGLY_APP_ID"
        //签名密钥，CreateSign 以 apiKey 参数加入后再做 MD5
        val apiKey = "YOUR_API_KEY"
        //长连接服务地址与端口（调度下发）
        var host = ""
        var port = 0
        //H5 域名（调度下发），WebViewHomeActivity 把相对路径接在后面
        var mobiledomain = ""

        //友盟统计事件 id
        val serviceTimeChoice = "serviceTimeChoice"
        val productChoice = "productChoice"
        val surPayClick = "surPayClick"
    }

}
