/*
 * Mirrors two server-side notification switches with two toggle buttons. On open, getNoticeStatus
 * fetches queryNoticeStatus and sets each toggle from openPhoneConfirm and openMessagePush. Each
 * user toggle then calls setNotice with a type code and a status, and a failed save only shows the
 * server message without moving the toggle back.
 */
package com.fenvirio.user.ui.activity.setting

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.NotificationsData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.zcw.togglebutton.ToggleButton

import okhttp3.Call
import okhttp3.Response

class NotificationsSettingActivity: BaseActivity(){
    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(NotificationsSettingActivity::class.java)
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_notifications_setting
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))
        // The status request is asynchronous, so setListener runs before the toggles have been set
        // from the server.
        getNoticeStatus()
        setListener()

    }

    private fun setListener() {
        findViewById<ToggleButton>(R.id.tbPhone).setOnToggleChanged(object : ToggleButton.OnToggleChanged {
            override fun onToggle(isOn: Boolean) {
                if(isOn){
                    // Type 1 is the phone toggle; status is 1 for on and 0 for off, e.g. switching
                    // tbPhone off sends noticeType=1, status=0.
                    setNotice(1,1)
                }else{
                    setNotice(1,0)
                }
            }
        })
        findViewById<ToggleButton>(R.id.tbMessage).setOnToggleChanged(object : ToggleButton.OnToggleChanged {
            override fun onToggle(isOn: Boolean) {
                if(isOn){
                    // Type 2 is the message-push toggle, with the same 1/0 status encoding.
                    setNotice(2,1)
                }else{
                    setNotice(2,0)
                }
            }
        })
    }


    private fun getNoticeStatus() {
        newCall().url(Api.api().queryNoticeStatus)
                .call(object: OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val noticeData = JSON.parseObject(json.toString(), NotificationsData::class.java)
                        // Each flag is applied explicitly both ways, so the toggle matches the
                        // server whatever the layout's initial state.
                        if(noticeData.data.openPhoneConfirm){
                            findViewById<ToggleButton>(R.id.tbPhone).setToggleOn()
                        }else{
                            findViewById<ToggleButton>(R.id.tbPhone).setToggleOff()
                        }
                        if(noticeData.data.openMessagePush){
                            findViewById<ToggleButton>(R.id.tbMessage).setToggleOn()
                        }else{
                            findViewById<ToggleButton>(R.id.tbMessage).setToggleOff()
                        }
                    }

                    // On failure the toggles stay in the state the layout gave them.
                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        To.showMsg(json)
                    }
                })
    }


    /**
     * Both codes are sent as form strings under "status" and "noticeType".
     */
    private fun setNotice(noticeType: Int,status: Int) {
        newCall().url(Api.api().setNotice)
                .body(Param().add("status",status.toString()).add("noticeType",noticeType.toString()))
                .call(object: OkResponseListener() {
                    // Nothing to do on success; the toggle already shows the new state.
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {

                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        // The toggle keeps its new position even though the server rejected it.
                        To.showMsg(json)
                    }
                })
    }
}
