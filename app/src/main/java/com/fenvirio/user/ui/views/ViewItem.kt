/*
 * A settings-style row view built on BaseItemView that picks a layout and fills it from an integer
 * type code. Codes 0 and 4 share the name-content-arrow layout, 1, 2 and 3 each have their own,
 * and any other code falls back to the arrow layout. setViews fills whichever views that type uses
 * from BaseItemView's item fields, then sets tvName for every type.
 */
package com.fenvirio.user.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.fenvirio.user.R
import com.drarerex.xylibrary.base.BaseItemView

class ViewItem(context: Context?, attrs: AttributeSet?) : BaseItemView(context, attrs) {

    /**
     * The codes here are compared by both getLayoutId and setViews, so the two must keep the same
     * mapping.
     */
    private var nameContentArrow = 0
    private val nameContent = 1
    private val typeSelect = 2
    private val imageName = 3
    private val nameContentArrowSmall = 4

    override fun setViews(type: Int) {

        if (type == nameContentArrow || type == nameContentArrowSmall) {
            setText(R.id.tvContent, itemContent)
            setImageRes(R.id.ivRes, itemRes)
            setVisibility(R.id.ivArrow, itemVisible)
            // An itemRes of 0 hides ivRes, even though setImageRes above was still called with it.
            setVisibility(R.id.ivRes, if (itemRes == 0) View.GONE else View.VISIBLE)

            // A zero icon or colour leaves the layout's own default untouched.
            if (itemIcon != 0) {
                setImageRes(R.id.sivHead, itemIcon)
            }

            if (itemChildColor != 0) {
                setTextColor(R.id.tvContent, itemChildColor)
            }

            // The small variant hides tvName and shows tvNameSmall; tvName still receives text at
            // the end of setViews.
            if (type == nameContentArrowSmall) {
                (getView(R.id.tvName) as TextView).visibility = View.GONE
                (getView(R.id.tvNameSmall) as TextView).visibility = View.VISIBLE
                setText(R.id.tvNameSmall, itemName)
            }
        } else if (type == nameContent) {
            setText(R.id.tvContent, itemContent)
            setVisibility(R.id.ivArrow, itemVisible)

            if (itemChildColor != 0) {
                setTextColor(R.id.tvContent, itemChildColor)
            }
        } else if (type == typeSelect) {
            setText(R.id.tvContent, itemContent)
            setText(R.id.tvTitle, itemTitle)

            (getView(R.id.tvName) as TextView).isSelected = itemCheck
            (getView(R.id.tvContent) as TextView).isSelected = itemCheck
            (getView(R.id.tvTitle) as TextView).isSelected = itemCheck

            setImageRes(R.id.sivPic, itemRes)
            setImageRes(R.id.sivPicSmall, itemRes)

            // Exactly one picture shows: sivPic when checked, sivPicSmall otherwise.
            setVisibility(R.id.sivPic, if (itemCheck) View.VISIBLE else View.GONE)
            setVisibility(R.id.sivPicSmall, if (itemCheck) View.GONE else View.VISIBLE)
        } else if (type == imageName) {
            setImageRes(R.id.ivRes, itemRes)
        } else {
            // Unknown codes get the arrow layout but only content and name are filled.
            setText(R.id.tvContent, itemContent)
        }
        setText(R.id.tvName, itemName)
    }

    override fun getLayoutId(type: Int): Int {
        return if (type == nameContentArrow|| type == nameContentArrowSmall) R.layout.vi_name_content_arrow
        else if (type == nameContent) R.layout.vi_name_content
        else if (type == typeSelect) R.layout.vi_type_select
        else if (type == imageName) R.layout.vi_image_name
        else R.layout.vi_name_content_arrow
    }

    override fun setItemTypeEnumStyle(): Int {
        return 0
    }

    /**
     * Custom attributes are read from the ViewItem styleable.
     */
    override fun setExtendEnumStyle(): IntArray {
        return R.styleable.ViewItem
    }
}
