/*
 * Builds and immediately shows a centred comment dialog when it is constructed, then hands
 * non-empty input to the caller's getComment callback. The constructor does all the setup, so
 * creating an instance is enough to display it.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To

/**
 *
 *     追评
 *
 */

class AdditionalCommentsDialog(val activity: BaseActivity, private val comment:getComment) {
    interface getComment{
        fun comment(comment:String)
    }
    private var dialog: Dialog? = Dialog(activity, R.style.push_animation_dialog_style)
    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_additional_comment, null)
       dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        val window = dialog!!.window!!
        window.setGravity(Gravity.CENTER)
        val params = window.attributes
        // The width is the value Methods.getWidth returns for the activity, minus 40.
        params.width = Methods.getWidth(activity) - 40
        window.attributes = params
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        dialog!!.findViewById<TextView>(R.id.tvDetermine).setOnClickListener {
            val addComment = dialog!!.findViewById<EditText>(R.id.etComment).text.toString()
            // Whitespace-only text counts as non-empty and is passed on. Empty text shows a toast
            // and keeps the dialog open.
            if (addComment.isNotEmpty()){
                comment.comment(addComment)
                dialog!!.dismiss()
            }else{
                To.show(activity.getString(R.string.pleaseInputComment))
            }
        }
        dialog!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            // Closing with the icon, like touching outside, dismisses the dialog without calling
            // the callback.
            dialog!!.dismiss()
        }
    }
}
