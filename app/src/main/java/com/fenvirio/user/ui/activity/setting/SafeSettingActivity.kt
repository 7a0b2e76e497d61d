/*
 * Shows the account security screen, where the user can set or change the login password and
 * change the bound phone number. On start it asks the server, via the loginVerify call with the
 * stored phone, whether a password exists. The answer is kept in `type`, which picks the label on
 * the password row and the mode passed to SetPasswordActivity on click. EventBus messages from
 * those follow-up screens update the phone row and mark the password as set, so the page stays
 * correct without another request.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginVerifyData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.SetPasswordActivity
import com.fenvirio.user.ui.activity.account.TieupPhoneActivity
import com.fenvirio.user.utils.Methods
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent
import kotlinx.android.synthetic.main.activity_safe_setting.*

import okhttp3.Call
import okhttp3.Response

class SafeSettingActivity : BaseActivity() {

    /**
     * Password state from the loginVerify response: 1 means a password is set, anything else means
     * none. It stays 0 until a success reply arrives, and on an error reply.
     */
    private var type = 0

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(SafeSettingActivity::class.java)
        }
    }

    override fun setActivityLayout() = R.layout.activity_safe_setting

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)
        isSetPassword()
        init()
        setListener()
    }

    private fun init() {
        // The phone row shows the locally stored phone number, run through Methods.getPhoneFormat,
        // not a value fetched from the server.
        viPhoneNumber.setText(R.id.viArrow, Methods.getPhoneFormat(SP.getPhone()))
    }

    /**
     * 初始化监听
     */
    private fun setListener() {
        // 设置密码
        viPassword.setOnClickListener {
            // Mode 2 is passed when a password exists and mode 1 when it doesn't. A tap before the
            // loginVerify reply arrives sees type 0 and so opens mode 1.
            if (type == 1) {
                SetPasswordActivity.startThis(getThis(), 2)
            } else {
                SetPasswordActivity.startThis(getThis(), 1)
            }
        }
        // 更换绑定手机号
        viPhoneNumber.setOnClickListener {
            // Always opens TieupPhoneActivity with mode 0; the new number comes back through the
            // "RefreshSafeSettingPhone" event.
            TieupPhoneActivity.startThis(getThis(), 0)
        }
    }

    private fun isSetPassword() {
        newCall()
                .url(Api.api().loginVerify)
                .body(Param().add("phone", SP.getPhone()))
                .call(object : OkResponseListener() {
                    // Copies the server's password flag into `type` and labels the password row to
                    // match. For example, data.type = 1 gives "goChangePassword" and makes the
                    // next tap open mode 2.
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val loginVerifyData = JSON.parseObject(json.toString(), LoginVerifyData::class.java)
                        type = loginVerifyData.data.type
                        if (type == 1) {
                            viPassword.setText(R.id.viArrow, getString(R.string.goChangePassword))
                        } else {
                            viPassword.setText(R.id.viArrow, getString(R.string.noSetting))
                        }
                    }

                    // Left empty, so on error the row keeps its layout text and `type` stays 0.
                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {

                    }
                })
    }

    /**
     * 是否开启eventBus，true-开启，false-不开启
     */
    override fun useEventBus() = true

    /**
     * EventBus事件回调
     */
    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // The `!!` means a null event throws. Event names not listed here are ignored.
        when (event!!.eventName) {
            "RefreshSafeSettingPhone" -> {
                // The payload is cast straight to String, so this event must carry the new phone
                // number as a String.
                viPhoneNumber.setText(R.id.viArrow, Methods.getPhoneFormat(event.`object` as String))
            }
            "RefreshSafeSettingPasswordPage" -> {
                // Sets `type` directly instead of asking the server again, so the next tap on the
                // password row opens change mode 2.
                type = 1
                viPassword.setText(R.id.viArrow, getString(R.string.goChangePassword))
            }
        }
    }
}
