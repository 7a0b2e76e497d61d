/*
 * Runs a two-step phone rebinding flow: first confirming the current number with an SMS code, then
 * binding a new number the same way. Mode 0 verifies the stored number and, on success, opens a
 * new instance of this screen in mode 1 and closes itself. Mode 1 binds the typed number, saves it
 * and closes. The mode extra is read in initOnCreate before init and setListener, which both
 * branch on it. A watcher turns the confirm button on only when the phone and code fields hold
 * text, and a contact row offers to dial the service line.
 */
package com.fenvirio.user.ui.activity.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.dialogs.CommitDialog
import com.fenvirio.user.ui.views.CountTimer
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To
import com.fenvirio.user.utils.Utils
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.utils.Tools

import okhttp3.Call
import okhttp3.Response

class TieupPhoneActivity : BaseActivity() {

    /**
     * 业务类型，0：绑定旧手机号， 1：绑定新手机号
     */
    private var type = 0
    override fun setActivityLayout(): Int {
        return R.layout.activity_tieup_phone
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))
        // A missing extra defaults to 0, the step that verifies the stored number.
        type = intent.getIntExtra("type", 0)

        init()
        setListener()
    }

    private fun init() {
        if (type == 0) {
            // In mode 0 the number field is locked and shows a formatted copy of the stored phone;
            // requests in this mode read the stored value, not this display text.
            findViewById<EditText>(R.id.etPhoneOriginal).isEnabled = false
            findViewById<EditText>(R.id.etPhoneOriginal).setText(Methods.getPhoneFormat(SP.getPhone()))
        } else {
            findViewById<Button>(R.id.btnConfirm).text = getString(R.string.confirmTieup)
        }
        // Because mode 0 prefills the number, only the code field has to be typed there for the
        // button to turn on.
        val textChangeListener = object : TextChangedListener() {
            override fun afterTextChange(s: Editable) {
                if (findViewById<EditText>(R.id.etPhoneOriginal).text.isNotEmpty()
                        && findViewById<EditText>(R.id.etVerifyCode).text.isNotEmpty()) {
                    findViewById<Button>(R.id.btnConfirm).isSelected = true
                    findViewById<Button>(R.id.btnConfirm).isEnabled = true
                } else {
                    findViewById<Button>(R.id.btnConfirm).isSelected = false
                    findViewById<Button>(R.id.btnConfirm).isEnabled = false
                }
            }
        }
        findViewById<EditText>(R.id.etPhoneOriginal).addTextChangedListener(textChangeListener)
        findViewById<EditText>(R.id.etVerifyCode).addTextChangedListener(textChangeListener)

    }

    private fun setListener() {

        /** 获取验证码 */
        findViewById<TextView>(R.id.tvGetVerifyCode).setOnClickListener {
            // Mode 0 asks for a code on the stored number; mode 1 uses whatever is typed, with no
            // format check here.
            var phoneNo = SP.getPhone()
            if (type == 1) {
                phoneNo = findViewById<EditText>(R.id.etPhoneOriginal).text.toString()
            }
            // Both modes send the same "type" value to the SMS endpoint.
            val params = Param().add("phone", phoneNo)
                    .add("type", "5")
            // The code text view is passed in along with the endpoint and parameters.
            CountTimer.requestCode(getThis(),Api.api().smsPush,params,findViewById(R.id.tvGetVerifyCode),null)
        }

        findViewById<LinearLayout>(R.id.llContactService).setOnClickListener{
            callService()
        }

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            commit()
        }
    }

    /** 提交 */
    private fun commit() {
        // Clears the previous error before a new submit.
        Utils.setError(findViewById<TextView>(R.id.tvError), "")
        val phoneNo = findViewById<EditText>(R.id.etPhoneOriginal).text.toString()
        val vCode = findViewById<EditText>(R.id.etVerifyCode).text.toString()
        if (type == 0) {
            // Sends the stored number with the code; the field text is not used here, since in
            // this mode it holds the formatted display copy.
            newCall().url(Api.api().verificationOldPhoneNo)
                    .body(Param().add("phoneNo", SP.getPhone()).add("vCode", vCode))
                    .call(object : OkResponseListener() {
                        override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                            // Moves to the second step by starting this screen in mode 1 and
                            // finishing the current one, so back from the new step skips the
                            // verification step.
                            startThis(getThis(),1)
                            finish()
                        }

                        override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                            Utils.setErrorMsg(findViewById<TextView>(R.id.tvError),json)

                        }
                    })
        } else {
            // Binds the number exactly as typed, paired with its code.
            newCall().url(Api.api().bingdingNewPhone)
                    .body(Param().add("phoneNo", phoneNo).add("vCode", vCode))
                    .call(object : OkResponseListener() {
                        override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                            // After success the new number is posted with the refresh event and
                            // stored under "account" before the screen closes.
                            postEvent("RefreshSafeSettingPhone",phoneNo)
                            SP.getAccountSP().put("account", phoneNo)
                            To.show(getString(R.string.tieupPhoneSuccess))
                            finish()
                        }

                        override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                            Utils.setErrorMsg(findViewById<TextView>(R.id.tvError),json)

                        }
                    })
        }
    }

    private fun callService(){
        // Shows the service number in a confirm dialog; dialling starts only when the user
        // confirms.
        CommitDialog(getThis(), CommitDialog.Options()
                .setMessage(getString(R.string.phoneToService) + BaseUtils.servePhone)
                .setCommitBottom(getString(R.string.call)), object : Interfaces.CB<Boolean> {
            override fun go(isYes: Boolean) {
                if (isYes) {
                    Tools.dialNumber(getThis(), BaseUtils.servePhone)
                }
            }
        }).show()
    }

    companion object {
        /**
         * @param type 0：绑定旧手机号， 1：绑定新手机号
         */
        fun startThis(activity: BaseActivity,type: Int){
            // The mode travels as the "type" extra read back in initOnCreate.
            activity.start(TieupPhoneActivity::class.java,object : XyBaseActivity.BaseIntent{
                override fun setIntent(intent: Intent) {
                    intent.putExtra("type",type)
                }
            })
        }
    }

}
