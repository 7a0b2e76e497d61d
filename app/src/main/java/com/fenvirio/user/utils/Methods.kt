/*
 * Stateless helpers: screen and view sizes from display metrics or measuring, dp-to-pixel
 * rounding, masking and checking phone numbers, checking passwords, copying to the clipboard and
 * hiding the keyboard.
 */
package com.fenvirio.user.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.fenvirio.user.bean.WidthAndHeigth
import java.util.Locale

/**
 * 常用方法：屏幕尺寸、单位换算、格式与校验
 */
class Methods {
    companion object {

        fun getWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        fun getHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        /**
         * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
         * 1.5 is 4.5 + 0.5 = 5.0, which gives 5.
         */
        fun dip2px(context: Context, dp: Float): Int =
                (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * The view's on-screen position: width holds x of its left edge, height the y of its top.
         */
        fun getWH(view: View): WidthAndHeigth {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return WidthAndHeigth(location[0], location[1])
        }

        /**
         * Measures the view unconstrained; isHeight true gives its height, false its width.
         */
        fun getViewHeight(view: View, isHeight: Boolean): Int {
            // Measuring with an UNSPECIFIED spec gives the size the view wants with no parent
            // limit, so a view that has not been laid out still reports a size.
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(spec, spec)
            return if (isHeight) view.measuredHeight else view.measuredWidth
        }

        //保留两位小数
        fun getTwoNumber(d: Double): String = String.format(Locale.ROOT, "%.2f", d)

        //手机号中间四位隐藏：138****5678
        fun getPhoneFormat(phone: String): String =
                if (phone.length == 11) phone.substring(0, 3) + "****" + phone.substring(7) else phone

        //手机号分段显示：138 1234 5678
        fun getOtherPhone(phone: String): String =
                if (phone.length == 11) phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7) else phone

        /**
         * Accepts 11 digits that start with 1 followed by 3 to 9, such as 13812345678. Spaces or a
         * country-code prefix fail.
         */
        fun isPhone(s: String): Boolean = Regex("^1[3-9]\\d{9}$").matches(s)

        //密码 8-16 位，不含空白
        fun isRightPassword(s: String): Boolean = Regex("^\\S{8,16}$").matches(s)

        fun copyText(context: Context, text: String) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(null, text))
        }

        //收起软键盘
        fun getFocusable(activity: Activity) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Without a focused view the decor view's token is used, so the call still has a
            // window token.
            val view = activity.currentFocus ?: activity.window.decorView
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
