/*
 * Pops up a small morning/afternoon picker next to a tapped calendar cell and reports the half-day
 * that was chosen. The constructor places the window from the screen coordinates x and y and shows
 * it. initData then points the arrow at the cell's weekday column and sets which half is booked
 * and which check mark is visible. setListener makes only the free halves clickable. A click
 * reports selectType(type, true) and dismisses the dialog. A cancel reports the half whose check
 * mark is currently visible, with fromClick false.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenvirio.user.R
import com.fenvirio.user.bean.DateListData
import com.fenvirio.user.utils.Methods

/**
 * @param   context-上下文,x-x坐标,y-y坐标,item-对应的日期,selectedHalfDay-选择的是上下午的哪一个（0=上午，1=下午，-1=都没有选择过）
 */
class DateSelectDialog(val context: Context, private val x:Int, private val y:Int, var item:DateListData.Data.Item, private val selectedHalfDay:Int,private val selectType:getSelectType) {
    private var dialog: Dialog? = null
    init {
        dialog = Dialog(context,R.style.push_dialog_style)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_date_select,null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        val window = dialog!!.window!!
        val lp = window.attributes
        lp.width = Methods.dip2px(context,200f)
        // x and y are turned into offsets from the screen center, then shifted 15dp right and 50dp
        // up. For example, on a 1080-wide screen with x = 540, where dip2px(15f) returns 45, lp.x
        // is 45.
        lp.x = x - Methods.getWidth(context) /2 +Methods.dip2px(context,15f)
        lp.y = y - Methods.getHeight(context) /2 -Methods.dip2px(context,50f)
        window.attributes = lp
        dialog!!.show()
        initData()
        setListener()
    }

    private fun initData() {
        val iv=dialog!!.findViewById<ImageView>(R.id.iv_triangle)
        val lay:RelativeLayout.LayoutParams= iv.layoutParams as RelativeLayout.LayoutParams
        /**
         * 根据星期几调整三角形的左边距
         */
        var dis=0
        // The arrow's left margin depends on item.week + 1. Values 1, 2, 6 and 7 get 25, 75, 110
        // and 153dp, and every other value gets 93dp. For example, week 5 maps to 6, so the margin
        // is 110dp.
        when(item.week+1){
            1->dis=Methods.dip2px(context,25f)
            2->dis=Methods.dip2px(context,75f)
            6->dis=Methods.dip2px(context,110f)
            7->dis=Methods.dip2px(context,153f)
            else->dis=Methods.dip2px(context,93f)
        }
        // The negative top margin lifts the arrow 15dp so it overlaps the dialog's top edge.
        lay.setMargins(dis,-Methods.dip2px(context,15f),0,0)
        iv.layoutParams= lay

        //1=有订单，0=无订单
        if (item.morningStatus==1){
            dialog!!.findViewById<TextView>(R.id.tvMoringType).visibility = View.VISIBLE
            dialog!!.findViewById<LinearLayout>(R.id.llMoringType).visibility = View.GONE
        }
        if (item.afternoonStatus==1){
            dialog!!.findViewById<TextView>(R.id.tvAfternoonType).visibility = View.VISIBLE
            dialog!!.findViewById<LinearLayout>(R.id.llAfternoonType).visibility = View.GONE
        }
        /**
         * 是否选择 0=上午 1=下午 -1=都没有选择过
         */
        val moringTypeSelect = dialog!!.findViewById<ImageView>(R.id.ivMoringTypeSelect)
        val afternoonTypeSelect = dialog!!.findViewById<ImageView>(R.id.ivAfternoonTypeSelect)
        // Any selectedHalfDay value other than -1, 0 or 1 leaves both check marks at their layout
        // defaults.
        when(selectedHalfDay){
            -1 ->{//没有选择 则选择可以选择的上午或下午  有订单的不能点
                // With no earlier choice, morning is checked if it is free; otherwise afternoon is
                // checked, whatever its own status.
                if (item.morningStatus ==0) {
                    moringTypeSelect.visibility = View.VISIBLE
                    afternoonTypeSelect.visibility = View.GONE
                }else{
                    moringTypeSelect.visibility = View.GONE
                    afternoonTypeSelect.visibility = View.VISIBLE
                }
            }
            0->{
                moringTypeSelect.visibility = View.VISIBLE
                afternoonTypeSelect.visibility = View.GONE
            }
            1->{
                moringTypeSelect.visibility = View.GONE
                afternoonTypeSelect.visibility = View.VISIBLE
            }
        }

    }

    private fun setListener() {
        val moringTypeSelect = dialog!!.findViewById<ImageView>(R.id.ivMoringTypeSelect)
        val afternoonTypeSelect = dialog!!.findViewById<ImageView>(R.id.ivAfternoonTypeSelect)
        val moring = dialog!!.findViewById<RelativeLayout>(R.id.llMorning)
        val afternoon = dialog!!.findViewById<RelativeLayout>(R.id.llAfternoon)
        //0=可预约 1=有预约
        if (item.morningStatus==0)
        moring.setOnClickListener {
            selectType.selectType(0,true)
            moringTypeSelect.visibility = View.VISIBLE
            afternoonTypeSelect.visibility = View.GONE
            dialog!!.dismiss() }
        if (item.afternoonStatus==0)
        afternoon.setOnClickListener {
            selectType.selectType(1,true)
            moringTypeSelect.visibility = View.GONE
            afternoonTypeSelect.visibility = View.VISIBLE
            dialog!!.dismiss()
        }
        // The selected state is true exactly when that half is free (status not 1); the same rule
        // is applied to the matching text views below.
        if (item.morningStatus==1)
            moring.isSelected = false
        else
            moring.isSelected = true
        if (item.afternoonStatus==1)
            afternoon.isSelected = false
        else
            afternoon.isSelected = true
        dialog!!.findViewById<TextView>(R.id.tvMorning).isSelected = !(item.morningStatus==1)
        dialog!!.findViewById<TextView>(R.id.tvMoringType).isSelected = !(item.morningStatus==1)
        dialog!!.findViewById<TextView>(R.id.tvAfternoon).isSelected = !(item.afternoonStatus==1)
        dialog!!.findViewById<TextView>(R.id.tvAfternoonType).isSelected = !(item.afternoonStatus==1)

        dialog!!.findViewById<ImageView>(R.id.iv_triangle).isSelected = true
        // This runs for back presses and outside touches, not for the dismiss() calls in the click
        // handlers. It reports morning if its check mark is visible and afternoon in every other
        // case.
        dialog!!.setOnCancelListener {
                if (moringTypeSelect.visibility==View.VISIBLE)
                    selectType.selectType(0,false)
                else
                    selectType.selectType(1,false)
        }
    }

    /**
     * 上下午选择回调接口定义
     */
    interface getSelectType{
        //type=0上午 1下午  fromClick-true=从点击上下午中获得 false=从点击外部和取消事件获得
        fun selectType(type:Int,fromClick:Boolean)
    }
}
