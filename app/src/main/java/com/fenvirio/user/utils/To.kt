/*
 * Shows toast messages through TS, from raw text, a resource ID, or the "msg" field of a JSON
 * response.
 */
package com.fenvirio.user.utils

import com.alibaba.fastjson.JSONObject
import com.drarerex.xylibrary.utils.TS

/**
 * 失败弹出，和成功弹出
 */
class To {
    companion object {

        fun showMsg(jsonResponse: JSONObject?) {
            // Throws NullPointerException if jsonResponse is null.
            TS.show(jsonResponse!!.getString("msg"))
        }


        fun show(msg: String) {
            TS.show(msg)
        }

        fun show(msgRes: Int) {
            TS.show(msgRes)
        }


    }

}
