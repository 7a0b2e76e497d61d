/*
 * Shows or clears an error TextView: setErrorMsg takes the msg field from a JSON answer and passes
 * it to setError.
 */
package com.fenvirio.user.utils

import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject

/**
 * 页面错误提示（tvError）
 */
class Utils {
    companion object {

        //显示接口返回的 msg
        fun setErrorMsg(tv: TextView, json: JSONObject?) {
            setError(tv, json?.getString("msg") ?: "")
        }

        //空串即清除提示
        fun setError(tv: TextView, msg: String) {
            tv.text = msg
            // INVISIBLE, not GONE, keeps the view's space, so the surrounding layout does not
            // shift.
            tv.visibility = if (msg.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }
}
