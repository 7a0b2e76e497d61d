/*
 * Shows a centered tips dialog as soon as it is constructed. It has no result or callback: the
 * close icon dismisses it, and so does a touch outside the window.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.Methods

class TipsDialog(val activity: BaseActivity) {

    private var dialog: Dialog? = null

    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_tips, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        val alertWindow = dialog!!.window
        alertWindow!!.setGravity(Gravity.CENTER)
        val params: WindowManager.LayoutParams = alertWindow.attributes
        // The width is the value from Methods.getWidth minus 40 px. No y offset is set because
        // CENTER gravity places the window in the middle.
        params.width = Methods.getWidth(activity) - 40
        alertWindow.attributes = params
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        dialog!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dialog!!.dismiss()
        }

    }
}
