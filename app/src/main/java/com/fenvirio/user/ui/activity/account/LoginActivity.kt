/*
 * Starts phone login. The user enters an 11-digit number, prefilled from the account SP's "phone"
 * key, and the number is checked against loginVerify. If the response's data.type is 1, the flow
 * goes to InputPasswordActivity in password-login mode. Otherwise a code is requested from smsPush
 * with type "0" and IdentifyingCodeActivity opens. The screen closes on the "RefreshFinishPage"
 * event posted after a successful login.
 */
package com.fenvirio.user.ui.activity.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginVerifyData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.utils.To
import com.fenvirio.user.utils.Utils
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent

import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Response

class LoginActivity : BaseActivity() {

    override fun setActivityLayout(): Int {
        return R.layout.activity_login
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        init()
        setListener()
    }

    private fun init() {
        val phone = SP.getAccountSP().getString("phone")
        findViewById<XItem>(R.id.xiName).getView<EditText>(R.id.et).setText(phone)
        // init runs before setListener, so this setText fires no listener and the button state is
        // set by hand. Any non-empty saved value enables it, even one that is not 11 characters.
        if (phone.isNotEmpty()) {
            findViewById<Button>(R.id.btnLogin).isEnabled = true
            findViewById<Button>(R.id.btnLogin).isSelected = true
        }
        getFocusable(findViewById<XItem>(R.id.xiName).getView(R.id.et), true)
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            finish()
        }
        findViewById<XItem>(R.id.xiName).getView<EditText>(R.id.et)
                .addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        // Enabled only at exactly 11 characters: 10 gives disabled, 11 enabled, 12
                        // disabled.
                        findViewById<Button>(R.id.btnLogin).isEnabled = s.isNotEmpty() && s.length == 11
                        findViewById<Button>(R.id.btnLogin).isSelected = s.isNotEmpty() && s.length == 11
                    }
                })
        // Disables the button, sends the check, then re-enables it after 3000 ms whatever the
        // request outcome.
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // 三秒后button可以点击
            findViewById<Button>(R.id.btnLogin).isEnabled = false
            commit()
            Handler().postDelayed({ findViewById<Button>(R.id.btnLogin).isEnabled = true }, 3000)

        }
    }

    internal fun commit() {
        // Uses the number now in the field, not the one saved in SP.
        val phone = findViewById<XItem>(R.id.xiName).getEditText(true)
        newCall().url(Api.api().loginVerify).body(Param().add("phone", phone))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val loginVerifyData = JSON.parseObject(json.toString(), LoginVerifyData::class.java)
                        // Only data.type 1 leads to the password screen (mode 0); any other value
                        // falls back to SMS-code login.
                        if (loginVerifyData.data.type == 1) {
                            InputPasswordActivity.startThis(getThis(), phone, 0)
                        } else {
                            sendCode(phone)
                        }
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError), json)
                    }
                })
    }

    /**
     * Type "0" is the same code-login value InputPasswordActivity sends for its SMS-code link, and
     * IdentifyingCodeActivity opens in mode 0 to match.
     */
    private fun sendCode(phone: String) {
        newCall().url(Api.api().smsPush).body(Param().add("phone", phone).add("type", "0"))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        To.show(getString(R.string.verifyCodeSent))
                        IdentifyingCodeActivity.startThis(getThis(), phone, 0)
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError), json)
                    }
                })
    }

    /**
     * Makes the field focusable in both modes and requests focus. The keyboard is then toggled 500
     * ms later on a one-shot Timer that cancels itself.
     */
    private fun getFocusable(editText: EditText, focusable: Boolean) {
        editText.isFocusable = focusable
        editText.isFocusableInTouchMode = focusable
        editText.requestFocus()
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                timer.cancel()
            }
        }
        timer.schedule(task, 500)
    }

    override fun useEventBus(): Boolean {
        return true
    }

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        when {
            // The !! throws on a null event; this closes the screen once a login completes in
            // InputPasswordActivity.
            event!!.eventName == "RefreshFinishPage" -> {
                finish()
            }
        }
    }

    companion object {
        /**
         * Starts the screen with a plain Context and no extras, so it can be opened from anywhere
         * that has a Context.
         */
        fun startThis(context: Context) {
            val intent = Intent()
            intent.setClass(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
