/*
 * Screen where the user enters an SMS code split over four input boxes, then either logs in or
 * checks a password-reset code, depending on the type extra. One shared text watcher moves focus
 * between the boxes as text is typed or deleted, and submits once all four are filled. A shared
 * focus listener keeps each box's selected state in step with its focus and content. Type 0 posts
 * the code with device details to the login endpoint and stores the returned account in the
 * account SP. Any other type checks the code and opens InputPasswordActivity. A failed request
 * shows the error and clears the boxes so entry starts over.
 */
package com.fenvirio.user.ui.activity.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.dialogs.CommitDialog
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.ui.views.phone.PhoneInfo
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.Utils
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.utils.Tools

import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Response

class IdentifyingCodeActivity : BaseActivity() {

    override fun setActivityLayout(): Int {
        return R.layout.activity_identify_code
    }


    /**
     * 0 selects login through commit; any other value selects checkForgetSms. It is read once from
     * the extra that startThis puts in the intent.
     */
    private var type = 0
    private var phoneNumber = ""
    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))
        type = intent.getIntExtra("type", 0)
        // The non-null assertion throws if the screen is started without a phoneNumber extra.
        this.phoneNumber = intent.getStringExtra("phoneNumber")!!
        init()
        setListener()
    }

    @SuppressLint("SetTextI18n")
    private fun init(){
        softInput()
        setSelected()

        (findViewById<TextView>(R.id.tvSendCode)).text = getString(R.string.sendCode)+ Methods.getOtherPhone(phoneNumber)
    }

    private fun setListener(){
        findViewById<TextView>(R.id.tvContactService).setOnClickListener {
            callService()
        }
        // Each XItem holds its input box under the id et. The four boxes are looked up again the
        // same way in setSelected and clearCode.
        val passwordOne = findViewById<XItem>(R.id.xiPasswordOne).getView<EditText>(R.id.et)
        val passwordTwo = findViewById<XItem>(R.id.xiPasswordTwo).getView<EditText>(R.id.et)
        val passwordThree = findViewById<XItem>(R.id.xiPasswordThree).getView<EditText>(R.id.et)
        val passwordFour = findViewById<XItem>(R.id.xiPasswordFour).getView<EditText>(R.id.et)
        val textChanged = object :TextChangedListener() {
            // Text length recorded before each change, so afterTextChange can tell a deletion (the
            // length shrank) from an insertion. This one field is shared by all four boxes.
            var mPreviousLength = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                mPreviousLength = s.length
            }

            override fun afterTextChange(s: Editable) {
                // Runs on every edit; each call replaces the focus listeners installed by the
                // previous call.
                setSelected()
                // Branch order matters: a filled fourth box is checked before the deletion test.
                // Example: typing into box four while boxes one to three hold text makes the first
                // three unfocusable, then submits. Submission needs all four boxes non-empty.
                if (passwordFour.text.isNotEmpty()) {
                    getFocusable(passwordOne,false)
                    getFocusable(passwordTwo,false)
                    getFocusable(passwordThree,false)
                    if (passwordOne.text.isNotEmpty()
                            && passwordTwo.text.isNotEmpty()
                            && passwordThree.text.isNotEmpty()){
                        if (type ==0){
                            commit()
                        }else{
                            checkForgetSms()
                        }

                    }
                } else if (mPreviousLength > s.length) {
                    if (passwordTwo.text.isEmpty()) {
                        getFocusable(passwordOne,true)
                    } else if (passwordThree.text.isEmpty()) {
                        getFocusable(passwordTwo,true)
                    } else if (passwordFour.text.isEmpty()) {
                        getFocusable(passwordThree,true)
                    }
                } else if (passwordThree.text.isNotEmpty()) {
                    getFocusable(passwordFour,true)
                    getFocusable(passwordOne,false)
                    getFocusable(passwordTwo,false)
                } else if (passwordTwo.text.isNotEmpty()) {
                    getFocusable(passwordThree,true)
                    getFocusable(passwordOne,false)
                } else if (passwordOne.text.isNotEmpty()) {
                    getFocusable(passwordTwo,true)
                }
            }

        }
        passwordOne.addTextChangedListener(textChanged)
        passwordTwo.addTextChangedListener(textChanged)
        passwordThree.addTextChangedListener(textChanged)
        passwordFour.addTextChangedListener(textChanged)
    }


    /**
     * Sets both focus flags, then requests focus. With focus false the request cannot succeed on
     * that box, so the call only locks it.
     */
    private fun getFocusable(editText: EditText, focus:Boolean){
        editText.isFocusable = focus
        editText.isFocusableInTouchMode =focus
        editText.requestFocus()
    }

    private fun setSelected(){
        val passwordOne = findViewById<XItem>(R.id.xiPasswordOne).getView<EditText>(R.id.et)
        val passwordTwo = findViewById<XItem>(R.id.xiPasswordTwo).getView<EditText>(R.id.et)
        val passwordThree = findViewById<XItem>(R.id.xiPasswordThree).getView<EditText>(R.id.et)
        val passwordFour = findViewById<XItem>(R.id.xiPasswordFour).getView<EditText>(R.id.et)

        // A focused box is always shown as selected. When it loses focus, it stays selected only
        // while it holds text, so filled boxes keep their highlight.
        val listener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus){
                view.isSelected = true
            }else{
                if (view ==passwordOne){
                    view.isSelected = passwordOne.text.isNotEmpty()
                }else if (view ==passwordTwo){
                    view.isSelected = passwordTwo.text.isNotEmpty()
                }else if (view ==passwordThree){
                    view.isSelected = passwordThree.text.isNotEmpty()
                }else if (view ==passwordFour){
                    view.isSelected = passwordFour.text.isNotEmpty()
                }
            }
        }

        passwordOne.onFocusChangeListener = listener
        passwordTwo.onFocusChangeListener = listener
        passwordThree.onFocusChangeListener = listener
        passwordFour.onFocusChangeListener = listener
    }


    /**
     * The keyboard is toggled after 500 ms so the layout and the first box are ready; the timer
     * fires once, off the main thread, and then ends its thread.
     */
    private fun softInput(){
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // This toggles rather than shows, so a keyboard that is already open when the
                // timer fires gets closed.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                timer.cancel()
            }
        }, 500)
    }

    private fun callService(){
        // Shows a confirmation dialog with the service number. Dialing happens only when the
        // callback reports yes.
        CommitDialog(getThis(),
                CommitDialog.Options()
                        .setMessage(getString(R.string.phoneToService)+ BaseUtils.servePhone)
                        .setCommitBottom(getString(R.string.call)),
                object :Interfaces.CB<Boolean> {
                    override fun go(isYes: Boolean) {
                        if (isYes) {
                            Tools.dialNumber(this@IdentifyingCodeActivity.getThis(),BaseUtils.servePhone)
                        }
                    }
                }).show()
    }

    private fun checkForgetSms(){
        val passwordOne = findViewById<XItem>(R.id.xiPasswordOne).getEditText(true)
        val passwordTwo = findViewById<XItem>(R.id.xiPasswordTwo).getEditText(true)
        val passwordThree = findViewById<XItem>(R.id.xiPasswordThree).getEditText(true)
        val passwordFour = findViewById<XItem>(R.id.xiPasswordFour).getEditText(true)
        // The code is the boxes' text joined in order from box one to box four; for example, 1, 2,
        // 3, 4 gives 1234.
        val code = passwordOne+passwordTwo+passwordThree+passwordFour
        val param = Param()
                .add("phone", phoneNumber)
                .add("code", code)
        newCall()
                .url(Api.api().checkForgetSms)
                .body(param)
                .call(object :OkResponseListener(){

                    override fun handleJsonSuccess(call: Call?, response: Response?, json:JSONObject?) {
                        // On success the reset continues in InputPasswordActivity for the same
                        // phone. This screen finishes, so back does not return to it.
                        InputPasswordActivity.startThis(getThis(),phoneNumber,1)
                        finish()
                    }
                    override fun handleJsonError(call: Call?, response: Response?, json:JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError),json)
                        // Clearing the boxes fires the shared text watcher once per box, and focus
                        // ends on box one.
                        clearCode()
                    }
                })

    }

    private fun clearCode(){
        val passwordOne = findViewById<XItem>(R.id.xiPasswordOne).getView<EditText>(R.id.et)
        val passwordTwo = findViewById<XItem>(R.id.xiPasswordTwo).getView<EditText>(R.id.et)
        val passwordThree = findViewById<XItem>(R.id.xiPasswordThree).getView<EditText>(R.id.et)
        val passwordFour = findViewById<XItem>(R.id.xiPasswordFour).getView<EditText>(R.id.et)

        passwordOne.setText("")
        passwordTwo.setText("")
        passwordThree.setText("")
        passwordFour.setText("")
        // Box one is marked as the next entry point and the next two are unmarked.
        passwordOne.isSelected = true
        passwordTwo.isSelected = false
        passwordThree.isSelected = false
        getFocusable(passwordOne,true)
    }



    private fun commit(){
        // Clears any earlier error before the new attempt.
        Utils.setError(findViewById(R.id.tvError),"")
        val passwordOne = findViewById<XItem>(R.id.xiPasswordOne).getEditText(true)
        val passwordTwo = findViewById<XItem>(R.id.xiPasswordTwo).getEditText(true)
        val passwordThree = findViewById<XItem>(R.id.xiPasswordThree).getEditText(true)
        val passwordFour = findViewById<XItem>(R.id.xiPasswordFour).getEditText(true)
        val code = passwordOne+passwordTwo+passwordThree+passwordFour

        // Login by SMS code: the password is sent empty and type is fixed at "0". Each device
        // field is read from a new PhoneInfo instance.
        val param = Param()
                .add("phone", phoneNumber)
                .add("code", code)
                .add("deviceName", PhoneInfo().phoneDevice)
                .add("deviceVersion", PhoneInfo().phoneRelease)
                .add("deviceModel", PhoneInfo().phoneModel)
                .add("deviceUnid", PhoneInfo().getAndroidId(this))//系统唯一标识码
                .add("deviceImei", PhoneInfo().getIMEI(this))//手机识别码
                .add("password", "")
                .add("type", "0")
        newCall()
                .url(Api.api().userLogin)
                .body(param)
                .call(object :OkResponseListener(){

                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val loginData = JSON.parseObject(json.toString(), LoginData::class.java)
                        // Stores the session in the account SP. The user name is saved under both
                        // account and phone, and the head photo is passed through Api.headParser
                        // first.
                        SP.getAccountSP().put("token", loginData.data.token)
                        SP.getAccountSP().put("userId", loginData.data.userid.toString())
                        SP.getAccountSP().put("account", loginData.data.userName)
                        SP.getAccountSP().put("phone", loginData.data.userName)
                        SP.getAccountSP().put("photos", Api.headParser(loginData.data.headphoto))
                        // Posted after the account fields are stored.
                        postEvent("RefreshFinishPage")
                        // A register value of 1 sends the user to add an address first, with a
                        // null second argument. This screen finishes either way.
                        if (loginData.data.register ==1){
                            AddAddressActivity.startThis(this@IdentifyingCodeActivity.getThis(),null)
                        }
                        finish()
                    }
                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        Utils.setErrorMsg(findViewById(R.id.tvError),json)
                        clearCode()
                    }
                })


    }





    companion object {
        /**
         * Entry point. It puts phoneNumber and type into the intent that initOnCreate reads. Type
         * 0 means login; any other value means the reset check.
         */
        fun startThis(activity: BaseActivity, phoneNumber:String,type:Int){
            activity.start(
                    IdentifyingCodeActivity::class.java,
                    object :XyBaseActivity.BaseIntent{
                        override fun setIntent(intent:Intent) {
                            intent.putExtra("phoneNumber", phoneNumber).putExtra("type", type)
                        }

                    }
            )
        }
    }
}
