/*
 * Shows the settings menu: rows that open the security, notification, guide, rating, agreement and
 * about-us screens, plus a logout button. Logout first asks loginVerify whether the account has a
 * password. With a password, the user only confirms logout. Without one, the user is offered to
 * set a password first, and the dialog's cancel button, labeled as logout, logs out. loginOut
 * sends the server request without waiting for its reply, then posts an event, returns to login
 * and closes this screen.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle
import android.view.View

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.App
import com.fenvirio.user.R
import com.fenvirio.user.bean.LoginVerifyData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.SetPasswordActivity
import com.fenvirio.user.ui.activity.photo.WebViewActivity
import com.fenvirio.user.ui.dialogs.CommitDialog
import com.fenvirio.user.ui.dialogs.ScoreDialog
import com.fenvirio.user.utils.BaseUtils
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import kotlinx.android.synthetic.main.activity_setting.*

import okhttp3.Call
import okhttp3.Response

class SettingActivity : BaseActivity() {

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(SettingActivity::class.java)
        }
    }

    override fun setActivityLayout() = R.layout.activity_setting

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)
        setListener()
    }

    private fun setListener() {
        // 安全设置
        viSafetySetting.setOnClickListener {
            SafeSettingActivity.startThis(getThis())
        }

        // 通知设置
        viNoticeSetting.setOnClickListener {
            NotificationsSettingActivity.startThis(getThis())
        }

        // 用户指南
        viUserGuide.setOnClickListener {
            UserGuideActivity.startThis(getThis())
        }

        // 去评分
        viScore.setOnClickListener {
            ScoreDialog(getThis())
        }

        // 用户协议
        viConceal.setOnClickListener {
            WebViewActivity.startThis(getThis(), BaseUtils.userProtocol)
        }

        // 关于我们
        viAboutUs.setOnClickListener {
            WebViewActivity.startThis(getThis(), BaseUtils.aboutUs)
        }

        // 退出登录
        if (SP.getPhone().isEmpty()) {
            btnQuit.visibility = View.GONE
        }
        btnQuit.setOnClickListener {
            // The password check runs again on each tap, so the dialog choice reflects the
            // server's current state, not a cached flag.
            newCall()
                    .url(Api.api().loginVerify)
                    .body(Param().add("phone", SP.getPhone()))
                    .call(object : OkResponseListener() {
                        override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                            val loginVerifyData = JSON.parseObject(json.toString(), LoginVerifyData::class.java)
                            // Only data.type = 1 counts as "password set", matching
                            // SafeSettingActivity. Any other value takes the set-password branch.
                            if (loginVerifyData.data.type == 1) {
                                // Confirming calls loginOut. Cancelling leaves the user logged in
                                // on this screen.
                                CommitDialog(getThis(), CommitDialog.Options().setMessage(getString(R.string.logout)), object : Interfaces.CB<Boolean> {
                                    override fun go(ok: Boolean) {
                                        if (ok) {
                                            loginOut()
                                        }
                                    }
                                }
                                ).show()
                            } else {
                                // The cancel button is relabeled with the logout string, so both
                                // choices lead away. Confirm opens SetPasswordActivity in mode 0
                                // without logging out, and cancel logs out without a password.
                                CommitDialog(getThis(),
                                        CommitDialog.Options().setMessage(getString(R.string.isSetPassword)).setCancelBottom(getString(R.string.loginOut)),
                                        object : Interfaces.CB<Boolean> {
                                            override fun go(ok: Boolean) {
                                                if (ok) {
                                                    SetPasswordActivity.startThis(getThis(), 0)
                                                } else {
                                                    loginOut()
                                                }
                                            }
                                        }
                                ).show()
                            }
                        }

                        // If the verify request fails, the user is sent back to the login screen
                        // and this activity closes, without calling the loginOut endpoint or
                        // posting the refresh event.
                        override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                            App().resetToLogin(getThis())
                            finish()
                        }
                    })
        }
    }

    /**
     * Ends the session on the client whatever the server answers: both response handlers are
     * empty, and the steps after the call run right away rather than in a callback.
     */
    private fun loginOut() {
        newCall()
                .url(Api.api().loginOut)
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    }
                })
        // Tells the "mine" page, through EventBus, that the user is logged out; it is posted
        // before the reset, while this activity is still alive.
        postEvent("RefreshFinishMinePage")
        // App().resetToLogin takes this activity as context to start the login flow, and finish()
        // then removes this screen from the back stack.
        App().resetToLogin(getThis())
        finish()
    }
}
