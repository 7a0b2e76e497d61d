/*
 * Builds a confirm dialog from an Options object and reports the user's choice through a Boolean
 * callback. The constructor picks the theme, inflates the layout and fills the title, message,
 * button labels and optional image, hiding whichever parts Options leaves empty. show() must be
 * called to display it: it creates the AlertDialog on first use, then sizes the window and puts
 * the inflated view into it. Options is a chained setter holder that is read once, during
 * construction.
 */
package com.fenvirio.user.ui.dialogs

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.fenvirio.user.R
import com.drarerex.xylibrary.instance.FrescoLoader
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.utils.Tools

/**
 * The callback gets true from the commit button and false from the cancel button; a back press or
 * outside touch closes the dialog without calling it.
 */
class CommitDialog(val context: Context, private var options: Options, private val callback: Interfaces.CB<Boolean>) {
    private val builder: AlertDialog.Builder
    private var dialog: AlertDialog? = null
    private val view: View

    init {
        if (options == null)
            options = Options()
        // A style of 0, the Options default, falls back to R.style.dialogShowIn; any other value
        // is used as the theme resource.
        builder = if (options.getStyle() == 0)
            AlertDialog.Builder(context, R.style.dialogShowIn)
        else
            AlertDialog.Builder(context, options.getStyle())
        view = LayoutInflater.from(context).inflate(R.layout.dialog_commit, null)
        val tvMsg = view.findViewById<TextView>(R.id.tvMessage)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        val tvCommit = view.findViewById<TextView>(R.id.tvCommit)
        val siv = view.findViewById<SimpleDraweeView>(R.id.siv)
        val vDivider = view.findViewById<View>(R.id.vDivider)
        tvMsg.text = options.getMessage()

        // An empty label falls back to the app's confirm or cancel string, so default Options
        // still give two labelled buttons.
        tvCommit.text = if (TextUtils.isEmpty(options.commitName)) context.getString(R.string.text_confirm) else options.commitName
        tvCancel.text = if (TextUtils.isEmpty(options.cancelName)) context.getString(R.string.textCancel) else options.cancelName
        // Tip mode hides the cancel button and its divider, which leaves commit as the only way to
        // answer.
        if (options.showAsTipDialog) {
            tvCancel.visibility = View.GONE
            vDivider.visibility = View.GONE
        }
        if (TextUtils.isEmpty(options.title))
            tvTitle.visibility = View.GONE
        else
            tvTitle.text = options.title
        // A null or empty-string image hides the image view; any other object, string or not, is
        // passed to FrescoLoader unchanged.
        if (options.urlObject != null) {
            if (options.urlObject is String && TextUtils.isEmpty(options.urlObject as String))
                siv.visibility = View.GONE
            else
                FrescoLoader.setImageUrl(siv, options.urlObject!!)
        } else
            siv.visibility = View.GONE

        // dialog is assigned only in show(), so these clicks can happen only after show() has run.
        tvCommit.setOnClickListener {
            callback.go(true)
            dialog!!.dismiss()
        }
        tvCancel.setOnClickListener {
            callback.go(false)
            dialog!!.dismiss()
        }
    }

    fun show() {
        // The AlertDialog is created once and reused, so canceledOnTouchOutside is read only on
        // the first show(); later changes to Options have no effect.
        if (dialog == null) {
            dialog = builder.create()
            dialog!!.setCanceledOnTouchOutside(options.canceledOnTouchOutside)
        }
        // The window is shown first, then widened and given the inflated view, because the view is
        // never passed to the builder.
        dialog!!.show()
        val dialogWindow = dialog!!.window!!
        val lp = dialogWindow.attributes
        // The width is 80% of the x value from Tools.getScreenSize(), truncated; for 1080 that
        // gives 864.
        lp.width = (Tools.getScreenSize().x * 0.8).toInt()
        dialogWindow.attributes = lp
        dialogWindow.setContentView(view)
        dialog!!.window!!.setBackgroundDrawableResource(R.color.transparent)

    }

    /**
     * Every setter returns this, so calls can be chained; commitName and cancelName are public to
     * read but can be set only through setCommitBottom and setCancelBottom.
     */
    class Options {
        private var message: String? = null
        private var style: Int = 0
        var title: String? = null
        var urlObject: Any? = null
        var commitName: String = ""
            private set
        var cancelName: String = ""
            private set
        var canceledOnTouchOutside = false
        var showAsTipDialog = false

        fun getMessage(): String? {
            return message
        }

        fun getStyle(): Int {
            return style
        }

        fun setMessage(message: String): Options {
            this.message = message
            return this
        }

        fun setTitle(title: String): Options {
            this.title = title
            return this
        }

        fun setImageUrl(urlObject: Any): Options {
            this.urlObject = urlObject
            return this
        }

        fun setCommitBottom(commitName: String): Options {
            this.commitName = commitName
            return this
        }

        fun setCancelBottom(cancelName: String): Options {
            this.cancelName = cancelName
            return this
        }

        /**
         * This only switches the flag on; there is no call that turns it back off.
         */
        fun setCanceledOnTouchOutside(): Options {
            this.canceledOnTouchOutside = true
            return this
        }

        fun setShowAsTipDialog(): Options {
            this.showAsTipDialog = true
            return this
        }

        fun setStyle(style: Int): Options {
            this.style = style
            return this
        }
    }

}
