/*
 * Shows a centered dialog asking the user to confirm an order cancellation. The confirm button
 * only reports the choice through getSelectType.selectType and leaves the dialog open, so
 * dismissing it is up to the caller. The close icon dismisses it. The phone icon opens a
 * CommitDialog showing the service number, and dials it only if the user confirms there.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.Methods
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.utils.Tools

class CancelOrderDialog(val activity: BaseActivity, private val selectType: getSelectType) {
    private var dialog: Dialog?

    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_order, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        val window: Window = dialog!!.window!!
        window.setGravity(Gravity.CENTER)
        val params: WindowManager.LayoutParams = window.attributes
        // Same sizing as the other dialogs: the value from Methods.getWidth minus 40.
        params.width = Methods.getWidth(activity) - 40
        window.attributes = params
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        val tvConfirmCancel = dialog!!.findViewById<TextView>(R.id.tvConfirmCancel)
        tvConfirmCancel.setOnClickListener {
            // No dismiss here, so the dialog stays visible after confirmation.
            selectType.selectType()
        }
        val ivDelect = dialog!!.findViewById<ImageView>(R.id.ivDelect)
        ivDelect.setOnClickListener {
            dialog!!.dismiss()
        }
        val ivCall = dialog!!.findViewById<ImageView>(R.id.ivCall)
        ivCall.setOnClickListener {
            // The message is the phoneToService string with BaseUtils.servePhone appended, and the
            // commit button reads the call string.
            CommitDialog(activity, CommitDialog.Options().setMessage(activity.getString(R.string.phoneToService) + BaseUtils.servePhone).setCommitBottom(activity.getString(R.string.call)), object : Interfaces.CB<Boolean> {
                override fun go(ok: Boolean) {
                    // A false result, such as declining in the second dialog, dials nothing.
                    if (ok) {
                        Tools.dialNumber(activity, BaseUtils.servePhone)
                    }
                }
            }).show()
        }
    }

    interface getSelectType {
        fun selectType()
    }
}
