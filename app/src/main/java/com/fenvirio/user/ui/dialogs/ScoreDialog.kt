/*
 * Shows a bottom-anchored rating prompt as soon as it is constructed. It offers three actions, and
 * each one dismisses the dialog. Thumbs-up opens this app's store page through a market URI,
 * negative feedback starts FeedbackActivity, and the close icon only dismisses.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.ui.activity.setting.FeedbackActivity
import com.fenvirio.user.utils.Methods

class ScoreDialog(val activity: BaseActivity) {

    private var dialog: Dialog? = null

    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_score, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        val alertWindow = dialog!!.window
        alertWindow!!.setGravity(Gravity.BOTTOM)
        val params: WindowManager.LayoutParams = alertWindow.attributes
        // The width is the value from Methods.getWidth minus 40 px. With BOTTOM gravity, y lifts
        // the window 16 px above the bottom edge.
        params.width = Methods.getWidth(activity) - 40
        params.y = 16
        alertWindow.attributes = params
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        dialog!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dialog!!.dismiss()
        }
        dialog!!.findViewById<LinearLayout>(R.id.llThumbUp).setOnClickListener {
            // activity.packageName makes the store page point at this app.
            goToMarket(activity.packageName)
            dialog!!.dismiss()
        }
        dialog!!.findViewById<LinearLayout>(R.id.llNegativeComment).setOnClickListener {
            FeedbackActivity.startThis(activity)
            dialog!!.dismiss()
        }
    }

    private fun goToMarket(appPkg: String) {
        // If no installed app handles the market scheme, the ActivityNotFoundException is caught
        // and only logged. Nothing opens, but the dialog is still dismissed afterwards.
        val uri = Uri.parse("market://details?id=$appPkg")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
