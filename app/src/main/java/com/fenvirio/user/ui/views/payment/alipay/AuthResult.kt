/*
 * Takes resultStatus from the raw map and splits its result string on & and = to find result_code
 * and auth_code.
 */
package com.fenvirio.user.ui.views.payment.alipay

/**
 * 授权结果：PayTask 返回的 Map。result 形如 success="true"&result_code="200"&auth_code="xxx"，
 * removeBrackets 为 true 时去掉值两端的引号。
 */
class AuthResult(rawResult: Map<String, String>, removeBrackets: Boolean) {
    val resultStatus: String? = rawResult["resultStatus"]
    val resultCode: String?
    val authCode: String?

    init {
        val values = (rawResult["result"] ?: "").split("&").associate {
            val key = it.substringBefore("=")
            // Only the first = splits a piece, so a value may contain more = signs. A piece
            // without = gets an empty value.
            val value = it.substringAfter("=", "")
            key to if (removeBrackets) value.removeSurrounding("\"") else value
        }
        resultCode = values["result_code"]
        authCode = values["auth_code"]
    }
}
