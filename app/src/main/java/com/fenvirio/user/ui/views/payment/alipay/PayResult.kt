package com.fenvirio.user.ui.views.payment.alipay

/**
 * 支付结果：PayTask.payV2 返回的 Map
 */
class PayResult(rawResult: Map<String, String>) {
    //状态码，9000 成功，6001 取消
    val resultStatus: String? = rawResult["resultStatus"]
    /**
     * The raw result string, or null when the map lacks it.
     */
    val result: String? = rawResult["result"]
}
