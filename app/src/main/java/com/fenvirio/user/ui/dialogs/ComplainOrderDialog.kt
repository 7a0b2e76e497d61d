/*
 * Shows a centered dialog as soon as it is constructed, where the user confirms a phone number for
 * a complaint. The field starts with the number stored by SP.getPhone(). The tvCancel button
 * checks the entry with Methods.isPhone and, only if it passes, hands it to the getPhoneNumber
 * callback and closes the dialog. ivBack closes it without calling the callback.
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
import com.fenvirio.user.sp.SP
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To

class ComplainOrderDialog(val activity: BaseActivity,private val phoneNumber: getPhoneNumber) {
    private var dialog: Dialog? = null
    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_complain, null)
        dialog!!.setContentView(view)


        dialog!!.setCanceledOnTouchOutside(true)

        val window = dialog!!.window!!
        //设置dialog居中显示
        window.setGravity(Gravity.CENTER)
        val lp = window.attributes

        //设置dialog的宽度为屏幕宽度减40
        lp.width = Methods.getWidth(activity) -40

        window.attributes = lp
        dialog!!.show()
        setListener()
    }

    private fun setListener() {
        val etPhone = dialog!!.findViewById<EditText>(R.id.etPhone)
        etPhone.setText(SP.getPhone())
        dialog!!.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            val phone = etPhone.text.toString()
            // An invalid entry shows a toast and keeps the dialog open, so the callback never
            // receives an unchecked number.
            if (Methods.isPhone(phone)) {
                phoneNumber.phoneNumbe(phone)
                dialog!!.dismiss()
            } else
                To.show(activity.getString(R.string.tipsInputPhone))
        }
        dialog!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener { dialog!!.dismiss() }
    }

    /**
     * 客投电话接口定义
     */
    interface getPhoneNumber {
        /**
         * Called once per valid submission, just before the dialog is dismissed.
         */
        fun phoneNumbe(phone: String)
    }
}
