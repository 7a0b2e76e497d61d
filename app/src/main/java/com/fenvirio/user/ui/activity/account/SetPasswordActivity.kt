/*
 * Collects a new password twice, plus the current one when changing it, and posts the hashed
 * values to the password update endpoint. The integer extra set by startThis decides which rows
 * are visible, when the confirm button turns on and which operation code is sent. initOnCreate
 * reads that extra before init and setListener run, so both see the final mode. A text watcher
 * keeps the confirm button in step with the fields, and the click runs local checks before any
 * network call; success closes the screen.
 */
package com.fenvirio.user.ui.activity.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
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
import com.fenvirio.user.utils.MD5Util
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.Utils
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param

import okhttp3.Call
import okhttp3.Response

class SetPasswordActivity : BaseActivity() {

    /** 1:设置密码 2:修改密码 */
    private var type = 0
    override fun setActivityLayout(): Int {
        return R.layout.activity_set_password
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))
        // A missing extra leaves type 0, which init treats as its own case and shows the prompt
        // text for.
        type = intent.getIntExtra("type", 0)
        init()
        setListener()
    }

    private fun init() {
        when (type) {
            // Only modes 0 and 2 change visibility; mode 1 keeps the layout defaults.
            0 -> findViewById<TextView>(R.id.tvPrompt).visibility = View.VISIBLE
            2 -> findViewById<LinearLayout>(R.id.llOriginalPassword).visibility = View.VISIBLE
        }
    }

    private fun setListener() {
        // One watcher is shared by all three fields, so an edit in any of them re-checks every
        // field. Example: in mode 2 with both new fields filled but the original empty, the button
        // stays off; in mode 1 the original field is ignored.
        val textChangedListener = object : TextChangedListener(){
            override fun afterTextChange(s: Editable) {
                if (findViewById<EditText>(R.id.etPasswordOne).text.isNotEmpty() && findViewById<EditText>(R.id.etPasswordTwo).text.isNotEmpty()){
                    if (type == 2 && findViewById<EditText>(R.id.etPasswordOriginal).text.isNotEmpty()){
                        setBtnConfirm(true)
                    }else if (type != 2 ){
                        setBtnConfirm(true)
                    }else{
                        setBtnConfirm(false)
                    }
                }else{
                    setBtnConfirm(false)
                }
            }
        }
        findViewById<EditText>(R.id.etPasswordOne).addTextChangedListener(textChangedListener)
        findViewById<EditText>(R.id.etPasswordTwo).addTextChangedListener(textChangedListener)
        findViewById<EditText>(R.id.etPasswordOriginal).addTextChangedListener(textChangedListener)

        findViewById<Button>(R.id.btnConfirm).setOnClickListener{
            setPassword()
        }
    }

    /**
     * Selected and enabled are always set together, so the button's look matches whether it
     * accepts clicks.
     */
    private fun setBtnConfirm(isSelected:Boolean){
        findViewById<Button>(R.id.btnConfirm).isSelected = isSelected
        findViewById<Button>(R.id.btnConfirm).isEnabled = isSelected
    }

    /** 确认修改密码 */
    private fun setPassword(){
        // Clears any earlier message before the checks, so a stale error does not stay up after a
        // new attempt.
        Utils.setError(findViewById<TextView>(R.id.tvError),"")
        // The mismatch is checked before the format rule, so two different entries report the
        // mismatch message even if both are also badly formed.
        if (findViewById<EditText>(R.id.etPasswordOne).text.toString() != findViewById<EditText>(R.id.etPasswordTwo).text.toString()){
            Utils.setError(findViewById<TextView>(R.id.tvError),getString(R.string.tips_pay_verify_fail))
        }else if (!Methods.isRightPassword(findViewById<EditText>(R.id.etPasswordOne).text.toString())) {
            Utils.setError(findViewById<TextView>(R.id.tvError),getString(R.string.pleaseInputRightPassword))
        }else{
            // Mode 2 maps to operation code 3; modes 0 and 1 both send 1.
            var operaType = 1
            if (type == 2)operaType = 3
            // oldPwd is read from the original field in every mode, even when that row is hidden;
            // both passwords leave the device as MD5 hashes, not as typed text.
            val params = Param()
                    .add("phone",SP.getPhone())
                    .add("oldPwd", MD5Util.MD5(findViewById<EditText>(R.id.etPasswordOriginal).text.toString()))
                    .add("password",MD5Util.MD5(findViewById<EditText>(R.id.etPasswordOne).text.toString()))
                    .add("type",operaType.toString())
            newCall().url(Api.api().updatePwd).body(params).call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    // Only mode 1 posts the refresh event for the safety settings page; the other
                    // modes just close.
                    if (type == 1){
                        postEvent("RefreshSafeSettingPasswordPage")
                    }
                    finish()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    // Server errors go to the same error line used by the local checks.
                    Utils.setErrorMsg(findViewById<TextView>(R.id.tvError),json)
                }
            })
        }
    }

    companion object {
        /**
         *
         * @param type 1:设置密码 2:修改密码
         */
        fun startThis(activity: BaseActivity,type:Int){
            // The mode travels as the "type" extra that initOnCreate reads back.
            activity.start(SetPasswordActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("type",type)
                }
            })
        }
    }
}
