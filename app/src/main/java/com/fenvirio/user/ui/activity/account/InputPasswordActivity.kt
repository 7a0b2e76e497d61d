/*
 * Takes a password for the phone number passed in the intent and, depending on the type extra,
 * either logs in with it or sets it as the account's login password. In login mode (type 0) it
 * also offers SMS-code login and forgotten-password links. Each link requests a code from smsPush
 * and then opens IdentifyingCodeActivity with the matching mode. A successful login stores the
 * returned token and profile in the account SP and posts "RefreshFinishPage", which closes this
 * screen and LoginActivity. A successful password set reopens this screen in login mode.
 */
package com.fenvirio.user.ui.activity.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.ui.views.phone.PhoneInfo
import com.fenvirio.user.utils.MD5Util
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To
import com.fenvirio.user.utils.Utils
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent

import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Response

class InputPasswordActivity : BaseActivity() {
    /**
     * 0密码登录, 其他设置登录密码
     */
    private var type: Int = 0
    private var phoneNumber: String = ""

    override fun setActivityLayout(): Int {
        return R.layout.activity_password
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))
        // The !! throws if the "phoneNumber" extra is absent; startThis always supplies it.
        phoneNumber = intent.getStringExtra("phoneNumber")!!
        type = intent.getIntExtra("type", 0)
        init()
        setListener()
    }

    private fun init() {
        // Opens the keyboard 500 ms after the screen is built, before the mode-specific views are
        // set up.
        softInput()
        when (type) {
            0 -> findViewById<RelativeLayout>(R.id.rlOther).visibility = View.VISIBLE
            else -> {
                findViewById<Button>(R.id.btnLogin).text = getString(R.string.text_confirm)
                findViewById<TextView>(R.id.tvPasswordExplain).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingLoginPassword)
            }
        }
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tvCodeLogin).setOnClickListener {
            sendCode(0)
        }
        findViewById<TextView>(R.id.tvForgetPassword).setOnClickListener {
            sendCode(1)
        }
        // The button starts disabled so an empty field cannot be submitted; only the text listener
        // below turns it on.
        findViewById<Button>(R.id.btnLogin).isEnabled = false
        findViewById<XItem>(R.id.xiName).getView<EditText>(R.id.et)
                .addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        // Enabled only for 8 to 16 characters: 7 gives disabled, 8 or 16 enabled,
                        // 17 disabled again. isSelected follows the same test.
                        findViewById<Button>(R.id.btnLogin).isEnabled = s.isNotEmpty() && s.length >= 8 && s.length <= 16
                        findViewById<Button>(R.id.btnLogin).isSelected = s.isNotEmpty() && s.length >= 8 && s.length <= 16
                    }
                })
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The type field read in initOnCreate picks the action: 0 logs in, any other value
            // sets the password.
            if (type == 0) {
                login()
            } else {
                setPassword()
            }
        }
    }

    /**
     * The parameter shadows the type field: 0 requests a code for code login, any other value a
     * forgotten-password code. It goes to the server as "type" and picks IdentifyingCodeActivity's
     * mode, which becomes 0 or 1.
     */
    private fun sendCode(type: Int) {
        newCall().url(Api.api().smsPush).body(Param().add("phone", phoneNumber)
                .add("type", type.toString())).call(object : OkResponseListener() {
            override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                To.show(getString(R.string.verifyCodeSent))
                if (type == 0) {
                    IdentifyingCodeActivity.startThis(getThis(), phoneNumber, 0)
                } else {
                    IdentifyingCodeActivity.startThis(getThis(), phoneNumber, 1)
                }
            }

            override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                Utils.setErrorMsg(findViewById(R.id.tvError), json)
            }
        })
    }

    // 密码登录
    private fun login() {
        // Clears any earlier error before a new attempt.
        Utils.setError(findViewById(R.id.tvError),"")
        val password = findViewById<XItem>(R.id.xiName).getEditText(true)
        // Sends an empty code with type "1" plus device details from PhoneInfo. The password is
        // passed through MD5Util.MD5 rather than sent as typed.
        val param = Param()
                .add("phone", phoneNumber)
                .add("code", "")
                .add("deviceName", PhoneInfo().phoneDevice)
                .add("deviceVersion", PhoneInfo().phoneRelease)
                .add("deviceModel", PhoneInfo().phoneModel)
                .add("deviceUnid", PhoneInfo().getAndroidId(this))
                .add("deviceImei", PhoneInfo().getIMEI(this))
                .add("password", MD5Util.MD5(password))
                .add("type", "1")
        newCall().url(Api.api().userLogin).body(param)
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        // The whole response is parsed into LoginData, and its data part supplies
                        // token, userid, userName and headphoto. Both the "account" and "phone"
                        // keys get userName; LoginActivity reads "phone" to prefill its field.
                        val login = JSON.parseObject(json.toString(), LoginData::class.java)
                        SP.getAccountSP().put("token", login.data.token)
                        SP.getAccountSP().put("userId", login.data.userid.toString())
                        SP.getAccountSP().put("account", login.data.userName)
                        SP.getAccountSP().put("phone", login.data.userName)
                        SP.getAccountSP().put("photos", Api.headParser(login.data.headphoto))
                        // Posted before finish so LoginActivity and any other screen still open in
                        // the flow close too.
                        postEvent("RefreshFinishPage")
                        finish()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError), json)
                    }
                })
    }

    // 设置登录密码
    private fun setPassword() {
        Utils.setError(findViewById(R.id.tvError),"")
        val password = findViewById<XItem>(R.id.xiName).getEditText(true)
        // Methods.isRightPassword is checked before any request; on failure only the message is
        // shown and nothing is sent.
        if (!Methods.isRightPassword(password)) {
            Utils.setError(findViewById(R.id.tvError), getString(R.string.pleaseInputRightPassword))
            return
        }
        val param = Param()
                .add("phone", phoneNumber)
                .add("password", MD5Util.MD5(password))
                .add("type", "1")
        newCall().url(Api.api().updatePwd).body(param)
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        // Replaces this screen with a new instance in login mode (type 0), so the
                        // new password is entered again to log in.
                        startThis(getThis(), phoneNumber, 0)
                        finish()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError), json)
                    }
                })
    }

    /**
     * One-shot Timer: the task toggles the soft keyboard after 500 ms, then cancels its own timer
     * so the thread ends. toggleSoftInput toggles, so a keyboard already showing would be hidden.
     */
    private fun softInput() {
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

    /**
     * The !! throws on a null event; only "RefreshFinishPage" is acted on, and others just reach
     * super.
     */
    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        when {
            event!!.eventName == "RefreshFinishPage" -> {
                finish()
            }
        }
    }

    companion object {
        /**
         * Puts the two extras that initOnCreate reads back: "phoneNumber" and "type".
         */
        fun startThis(activity: BaseActivity, phoneNumber: String, type: Int) {
            activity.start(InputPasswordActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("phoneNumber", phoneNumber)
                            .putExtra("type", type)
                }
            })
        }
    }
}
