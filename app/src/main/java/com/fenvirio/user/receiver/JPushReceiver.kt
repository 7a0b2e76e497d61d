/*
 * Handles JPush broadcasts. A custom message goes to processCustomMessage. An opened notification
 * starts MessageActivity with the broadcast's extras and then clears all notifications.
 * Registration and plain notification broadcasts pass through with no action.
 */
package com.fenvirio.user.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.fenvirio.user.ui.activity.homepage.MessageActivity

/**
 * 自定义接收器
 * 极光推送并自定义接收器功能，来实现在收到消息的处理。
 */
class JPushReceiver :BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without extras is ignored completely, including a notification open.
        val bundle = intent.extras ?: return
        when(intent.action){
            JPushInterface.ACTION_REGISTRATION_ID ->{}
            JPushInterface.ACTION_MESSAGE_RECEIVED ->{processCustomMessage(context,bundle)}
            JPushInterface.ACTION_NOTIFICATION_RECEIVED ->{}
            else ->{}
        }

        if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
            //点击通知时会进入这个方法
            val mIntent = Intent(context,MessageActivity::class.java)
            mIntent.putExtras(bundle)
            // A receiver's context is not an Activity, so NEW_TASK is needed to start an activity
            // from it.
            mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(mIntent)
            JPushInterface.clearAllNotifications(context)
        }



    }

    private fun processCustomMessage(context: Context, bundle: Bundle) {
        val title = bundle.getString(JPushInterface.EXTRA_TITLE)
        val message = bundle.getString(JPushInterface.EXTRA_MESSAGE)
        val extras = bundle.getString(JPushInterface.EXTRA_EXTRA)
    }
}
