/*
 * Builds a request signature. It adds the API key to the parameters, joins every pair sorted by
 * key as key=value separated by &, and MD5-hashes the result.
 */
package com.fenvirio.user.utils

import android.text.TextUtils
import com.fenvirio.user.ConstStr
import com.drarerex.xylibrary.okHttp.Param
import java.util.ArrayList
import java.util.Collections

class CreateSign {
    companion object {


        fun createSign(parameters: Param): String {
            val sbKey = StringBuffer()


            // This changes the caller's Param, so the apiKey entry stays in it afterwards and is
            // part of the signed string.
            parameters.add("apiKey", ConstStr.apiKey)

            sbKey.append(CreateSign.getSignData(parameters))
            return MD5Util.MD5(sbKey.toString())


        }

        fun getSignData(params: Map<String, String>): String {
            val paramBuffer = StringBuffer()
            val keyArraylist = ArrayList(params.keys)
            // Sorting gives a fixed order, so {b=2, a=1} becomes "a=1&b=2".
            Collections.sort(keyArraylist)
            val len = keyArraylist.size
            for (i in 0 until len) {
                val key = keyArraylist[i].toString()
                val values = params[key]
                paramBuffer.append("$key=$values&")

            }

            // This drops the trailing &. An empty map yields an empty string.
            if (!TextUtils.isEmpty(paramBuffer)) {
                paramBuffer.deleteCharAt(paramBuffer.length - 1)
            }
            return paramBuffer.toString()
        }

    }

}
