/*
 * Shows a centered informational dialog whose only wired action is the close icon. Touching
 * outside also dismisses it. The dialog is displayed from the constructor, so creating the object
 * is enough to show it.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.Methods

class ChangeLocationDialog(val activity: BaseActivity) {
    private var dialog: Dialog?

    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_location, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        val window: Window = dialog!!.window!!
        window.setGravity(Gravity.CENTER)
        val params: WindowManager.LayoutParams = window.attributes
        // Width comes from Methods.getWidth minus 40, matching the sizing the other dialogs use.
        params.width = Methods.getWidth(activity) - 40
        window.attributes = params
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        val ivDelect =dialog!!.findViewById<ImageView>(R.id.ivDelect)
        // The only listener set here, since the layout's other views get no behavior from this
        // class.
        ivDelect.setOnClickListener {
            dialog!!.dismiss()
        }
    }
}
