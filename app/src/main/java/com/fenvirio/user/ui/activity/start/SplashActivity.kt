/*
 * Waits 1.5 seconds on the splash screen, then routes to MainActivity. If a token and user id are
 * stored, it first posts device details to the loginToken endpoint. On success it saves the
 * returned token, user id, account name and photo before moving on. Every outcome, including
 * server errors and no network, ends in MainActivity and finishes the splash.
 */
package com.fenvirio.user.ui.activity.start

import android.os.Handler
import android.os.SystemClock

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.views.phone.PhoneInfo
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param

import android.os.Bundle

/**
 *
 *      欢迎界面
 *
 */

class SplashActivity : BaseActivity() {
    private var appStartTime =0L
    private val handler = Handler()
    override fun setActivityLayout(): Int {
        return R.layout.activity_splash
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        appStartTime = SystemClock.currentThreadTimeMillis()
        // The 1500 ms delay is posted on handler so that onDestroy can cancel it if the splash
        // closes first.
        handler.postDelayed({
            // A missing token or user id means there is no session to refresh, so no request is
            // sent.
            if (SP.getAccountSP().getString("token").isEmpty() || SP.getAccountSP().getString("userId").isEmpty()
            ) {
                start(MainActivity::class.java)
                finish()
            } else {
                isOverdue()
            }
        }, 1500)
    }

    private fun isOverdue() {
        val param = Param().add("deviceName", PhoneInfo().phoneDevice)
            .add("deviceVersion", PhoneInfo().phoneRelease)
            .add("deviceModel", PhoneInfo().phoneModel)
            .add("deviceUnid", PhoneInfo().getAndroidId(this))
            .add("deviceImei", PhoneInfo().getIMEI(this))
        newCall()
            .url(Api.api().loginToken)
            .body(param)
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: okhttp3.Call?, response: okhttp3.Response?, json: JSONObject?) {
                    val loginData = JSON.parseObject(json.toString(), LoginData::class.java)
                    // The stored values are replaced by the server's reply, so MainActivity sees
                    // the renewed session; userid is saved as text.
                    SP.getAccountSP().put("token", loginData.data!!.token)
                    SP.getAccountSP().put("userId", loginData.data!!.userid.toString())
                    SP.getAccountSP().put("account", loginData.data!!.userName)
                    SP.getAccountSP().put("photos", Api.headParser(loginData.data!!.headphoto))
                    start(MainActivity::class.java)
                    finish()
                }

                // A rejected token still leads to MainActivity, and the stored session is left as
                // it was.
                override fun handleJsonError(call: okhttp3.Call?, response: okhttp3.Response?, json: JSONObject?) {
                    start(MainActivity::class.java)
                    finish()
                }

                override fun handleNoServerNetwork(call: okhttp3.Call?, isCanceled: Boolean) {
                    super.handleNoServerNetwork(call, isCanceled)
                    start(MainActivity::class.java)
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including the delayed routing post.
        handler.removeCallbacksAndMessages(null)
    }
}
