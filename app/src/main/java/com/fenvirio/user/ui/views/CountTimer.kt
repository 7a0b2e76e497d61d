package com.fenvirio.user.ui.views

import android.os.CountDownTimer
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.To
import com.fenvirio.user.utils.Utils
import okhttp3.Call
import okhttp3.Response

/**
 * 获取验证码并在按钮上倒计时
 */
class CountTimer {
    companion object {

        private const val SECONDS = 60

        /**
         * Posts params to url (the SMS request). The button is disabled while the request runs; on
         * success it counts 60 s down ("59s" …) and then gets its text back and is enabled again.
         * A refusal re-enables it and shows the answer's msg on tvError, or as a toast when null.
         */
        fun requestCode(activity: BaseActivity, url: String, params: Param, btn: TextView, tvError: TextView?) {
            // Disabled before the request so repeated taps cannot send more codes while it runs or
            // counts down.
            btn.isEnabled = false
            activity.newCall().url(url).body(params).call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    To.show(activity.getString(R.string.verifyCodeSent))
                    // Taken before the countdown overwrites the button text, so onFinish can
                    // restore it.
                    val text = btn.text
                    object : CountDownTimer(SECONDS * 1000L, 1000L) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Rounds up so a part second counts as a whole one: 58,001 ms left
                            // shows "59s".
                            btn.text = "${(millisUntilFinished + 999) / 1000}s"
                        }

                        override fun onFinish() {
                            btn.text = text
                            btn.isEnabled = true
                        }
                    }.start()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    btn.isEnabled = true
                    if (tvError != null) Utils.setErrorMsg(tvError, json) else To.showMsg(json)
                }

                override fun handleNoServerNetwork(call: Call?, isCanceled: Boolean) {
                    // Base handling runs first, then the button is enabled again so the user can
                    // retry after a network failure.
                    super.handleNoServerNetwork(call, isCanceled)
                    btn.isEnabled = true
                }
            })
        }
    }
}
