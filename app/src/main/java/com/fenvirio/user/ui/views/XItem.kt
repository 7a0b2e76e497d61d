/*
 * An input-row view built on BaseItemView that picks its layout and behaviour by type code. Codes
 * 1 and 4 are focusable text rows, 2 is a titled input, and 3 is an hour-count stepper with plus
 * and minus buttons. Any other code gets a blank layout and no setup. The text types configure
 * hint, input type, a length limit from itemMax and allowed characters from itemDescription, and
 * toggle ivClear as text changes. The stepper keeps itemCount clamped by itemMin and itemMax,
 * where -1 means no bound, and reports each button step through onViewSenseListener.
 */
package com.fenvirio.user.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText

import com.fenvirio.user.R
import com.fenvirio.user.interfacese.TextChangedListener
import com.drarerex.xylibrary.base.BaseItemView

class XItem(context: Context?, attrs: AttributeSet?) : BaseItemView(context, attrs) {

    /**
     * Codes are shared with getLayoutId; 4 gets the same setup as 1 but a single-line layout.
     */
    private val editTextInfo = 1
    private val infoInput = 2
    private val countAmount = 3
    private val editTextInfoSingle = 4

    @SuppressLint("SetTextI18n")
    override fun setViews(type: Int) {
        if (type == editTextInfo || type == editTextInfoSingle) {

            // The click and text listeners below capture this instance, so they act on the
            // EditText present when setViews ran.
            val et = getView(R.id.et) as EditText?
            //设置默认内容
            setText(R.id.et, itemContent)

            et?.let {
                //设置提示
                it.hint = itemHint
                //设置输入类型
                if (itemInputType != 0) {
                    it.inputType = itemInputType
                }
                //设置最大输入值
                if (itemMax > -1) {
                    // itemMax doubles as the length limit, with -1 meaning none. It also decides
                    // alignment: values above 1 align left, while 1 or -1 centre the text.
                    it.filters = arrayOf(InputFilter.LengthFilter(itemMax))
                }
                //设置输入框对其方式
                it.gravity = if (itemMax > 1) Gravity.LEFT else Gravity.CENTER_HORIZONTAL

                if (!TextUtils.isEmpty(itemDescription)) {
                    // itemDescription becomes the set of accepted characters, e.g. "0123456789"
                    // allows digits only.
                    it.keyListener = DigitsKeyListener.getInstance(itemDescription)
                }
            }

            //点击获取输入框焦点
            setClick(R.id.llItem, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    et!!.requestFocus()
                    // Puts the cursor after the last character.
                    et.setSelection(if (et.text.length > 0) et.text.length else 0)
                }
            })

            //监听输入输入框内容
            et!!.addTextChangedListener(object : TextChangedListener() {
                override fun afterTextChange(s: Editable) {
                    // The clear icon needs both text and itemMax above 1, so rows limited to one
                    // character or with no limit (-1) never show it.
                    setVisibility(R.id.ivClear, if (s.isEmpty() || itemMax <= 1) View.GONE else View.VISIBLE)
                }
            })

            setClick(R.id.ivClear, object : OnClickListener {
                override fun onClick(v: View?) {
                    et.text.clear()
                }
            })

        } else if (type == countAmount) {
            // With itemCount 3 the box shows "3" followed by the hour string.
            setText(R.id.etAmount, "$itemCount${context.getString(R.string.hour)}")
            //计费模式
            val etAmount = getView(R.id.etAmount) as EditText

            //监听输入输入框内容
            var clickListener = object : OnClickListener {

                override fun onClick(v: View?) {

                    val s = etAmount.text.toString()
                    // The hour suffix is stripped before parsing; anything that is not an integer
                    // counts as 0.
                    val string = s.replace(context.getString(R.string.hour), "")
                    var count: Int

                    try {
                        count = string.toInt()
                    } catch (e: NumberFormatException) {
                        count = 0
                    }

                    when (v!!.id) {
                        R.id.tvMinus -> {
                            // With itemMin 1, a count of 1 or less becomes 1; without a minimum
                            // the count floors at 0. A count below the minimum jumps straight to
                            // it.
                            itemCount = if (itemMin != -1) {
                                if (count <= itemMin) itemMin else count - 1

                            } else {
                                if (count <= 0) 0 else count - 1
                            }

                            etAmount.setText("$itemCount${context.getString(R.string.hour)}")

                            // Only button steps notify the listener; typed edits do not.
                            onViewSenseListener?.sense(v, itemCount)
                            return
                        }
                        R.id.tvPlus -> {
                            // With itemMax 8, a count of 8 or more becomes 8; -1 leaves plus
                            // unbounded. This is the same itemMax that limits length in the text
                            // types.
                            itemCount = if (itemMax != -1) {
                                if (count >= itemMax) itemMax else count + 1

                            } else {
                                count + 1
                            }
                            etAmount.setText("$itemCount${context.getString(R.string.hour)}")

                            onViewSenseListener?.sense(v, itemCount)
                            return
                        }
                    }
                }
            }

            setClick(R.id.tvPlus, clickListener)
            setClick(R.id.tvMinus, clickListener)

            etAmount
                .addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        // Emptying the box resets the count to itemMin, or 0 without one, and
                        // writes it back without the hour suffix.
                        if (s.toString().isEmpty()) {
                            itemCount = if (itemMin == -1) 0 else itemMin
                            etAmount.setText(itemCount.toString())
                        }
                    }
                })
        } else if (type == infoInput) {

            //设置默认内容
            setText(R.id.tvTitle, itemTitle)
            // Unlike type 1, this type sets no gravity and registers no row click to focus the
            // field.
            setText(R.id.et, itemContent)


            val et = getView(R.id.et) as EditText?

            et?.let {
                //设置提示
                it.hint = itemHint
                //设置输入类型
                if (itemInputType != 0) {
                    it.inputType = itemInputType
                }
                //设置最大输入值
                if (itemMax > -1) {
                    it.filters = arrayOf(InputFilter.LengthFilter(itemMax))
                }

                //限制可输入的字符
                if (!TextUtils.isEmpty(itemDescription)) {
                    it.keyListener = DigitsKeyListener.getInstance(itemDescription)
                }
            }

            //监听输入输入框内容
            et!!.addTextChangedListener(object : TextChangedListener() {
                override fun afterTextChange(s: Editable) {
                    // Here the clear icon depends only on whether text is present, with no itemMax
                    // check.
                    setVisibility(R.id.ivClear, if (s.isEmpty()) View.GONE else View.VISIBLE)
                }
            })

            setClick(R.id.ivClear, object : OnClickListener {
                override fun onClick(v: View?) {
                    et.text.clear()
                }
            })
        }
    }

    override fun getLayoutId(type: Int): Int {
        // Code 4 maps to its own single layout while sharing type 1's setup in setViews.
        return if (type == editTextInfo) R.layout.xi_et_title
        else if (type == infoInput) R.layout.xi_info_input
        else if (type == countAmount) R.layout.xi_count
        else if (type == editTextInfoSingle) R.layout.xi_et_title_single
        else R.layout.layout_blank
    }

    /**
     * Reflects the stepper's last button step or empty-box reset; a number typed directly is not
     * parsed back into itemCount.
     */
    override fun getItemCount(): Int {
        return itemCount
    }

    override fun setItemMax(max: Int) {
        this.itemMax = max
    }

    /**
     * Returns "" when the layout has no et, as with the stepper. Trimming with it <= ' ' strips
     * spaces and control characters from both ends.
     */
    fun getEditText(trim: Boolean): String {
        val editText = getView(R.id.et) as EditText?

        return if (editText != null) {
            if (trim) {
                editText.text.toString().trim { it <= ' ' }
            } else {
                editText.text.toString()
            }
        } else
            ""
    }

    override fun setItemTypeEnumStyle(): Int {
        return 0
    }

    /**
     * Custom attributes are read from the XItem styleable.
     */
    override fun setExtendEnumStyle(): IntArray {
        return R.styleable.XItem
    }
}
