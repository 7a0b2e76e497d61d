/*
 * Shows a popup pinned to the top of the screen with four message-type rows and reports which one
 * the user taps. The constructor builds, sizes and shows the dialog, marks the starting type, then
 * wires the row clicks. A tap goes through getType, which marks the row, passes its code to the
 * caller's getSelectType callback and closes the dialog. mType records the marked type so setType
 * can skip redrawing when it is unchanged.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenvirio.user.R

class MessageTypeSelectDialog(val context: Context, initType: Int, private val selectType: getSelectType) {

    private var dialog: Dialog? = null
    /**
     * Starts at 0, so an initType of 1 to 4 is always drawn. An initType of 0 hits the early
     * return in setType and leaves the layout's default marks.
     */
    private var mType = 0

    init {
        dialog = Dialog(context, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_messagetype_select, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        val alertWindow = dialog!!.window
        alertWindow!!.setGravity(Gravity.TOP)
        val params: WindowManager.LayoutParams = alertWindow.attributes
        // Width and y are raw pixel values. With TOP gravity, y moves the window 80 px down from
        // the top edge.
        params.width = 450
        params.y = 80
        alertWindow.attributes = params
        dialog!!.show()
        // Marking and wiring run after setContentView, so findViewById can find the rows in the
        // inflated layout.
        setType(initType)
        setListener()
    }

    private fun setListener() {
        // Row codes: llAllMessage is 1, llNewActivity is 2, llSystemMessage is 3 and rlMyOrder is
        // 4. setType and the callback rely on these same numbers.
        dialog!!.findViewById<RelativeLayout>(R.id.llAllMessage).setOnClickListener {
            getType(1)
        }

        dialog!!.findViewById<RelativeLayout>(R.id.llNewActivity).setOnClickListener {
            getType(2)
        }
        dialog!!.findViewById<RelativeLayout>(R.id.llSystemMessage).setOnClickListener {
            getType(3)
        }
        dialog!!.findViewById<RelativeLayout>(R.id.rlMyOrder).setOnClickListener {
            getType(4)
        }
    }

    // Highlights the row for the given type and hides the check marks of the others
    private fun setType(type: Int) {
        // Tapping the already-marked row skips only this redraw. getType still reports the type
        // and dismisses the dialog.
        if (type == mType) return
        val tvAllMessage = dialog!!.findViewById<TextView>(R.id.tvAllMessage)
        val tvNewActivity = dialog!!.findViewById<TextView>(R.id.tvNewActivity)
        val tvSystemMessage = dialog!!.findViewById<TextView>(R.id.tvSystemMessage)
        val tvOrderMessage = dialog!!.findViewById<TextView>(R.id.tvOrderMessage)

        val ivSelectOne = dialog!!.findViewById<ImageView>(R.id.ivSelectOne)
        val ivSelectTwo = dialog!!.findViewById<ImageView>(R.id.ivSelectTwo)
        val ivSelectThree = dialog!!.findViewById<ImageView>(R.id.ivSelectThree)
        val ivSelectFour = dialog!!.findViewById<ImageView>(R.id.ivSelectFour)

        // Every row is cleared first so that at most one is marked. A type outside 1 to 4 leaves
        // all rows cleared, but it is still stored in mType.
        tvAllMessage.isSelected = false
        tvNewActivity.isSelected = false
        tvSystemMessage.isSelected = false
        tvOrderMessage.isSelected = false

        ivSelectOne.visibility = View.GONE
        ivSelectTwo.visibility = View.GONE
        ivSelectThree.visibility = View.GONE
        ivSelectFour.visibility = View.GONE

        when (type) {
            1 -> {
                tvAllMessage.isSelected = true
                ivSelectOne.visibility = View.VISIBLE
            }
            2 -> {
                tvNewActivity.isSelected = true
                ivSelectTwo.visibility = View.VISIBLE
            }
            3 -> {
                tvSystemMessage.isSelected = true
                ivSelectThree.visibility = View.VISIBLE
            }
            4 -> {
                tvOrderMessage.isSelected = true
                ivSelectFour.visibility = View.VISIBLE
            }
        }
        mType = type
    }

    /**
     * The callback runs while the dialog is still showing, and the dismiss comes last.
     */
    private fun getType(type: Int) {
        setType(type)
        selectType.selectType(type)
        dialog!!.dismiss()
    }

    /**
     * The implementer receives one of the codes 1 to 4 that setListener assigns to the rows.
     */
    interface getSelectType {
        fun selectType(type: Int)
    }
}
