/*
 * Shows a photo-source chooser with a camera row, an album row and a cancel label, and hands
 * capture and album picking to the base class's onCamera and onAlbum. Callers use startThis, which
 * fills in a default photo parameter from ConstDate and an optional crop setting. It then forwards
 * to the base class's result-based launcher with this class as the target.
 */
package com.fenvirio.user.ui.activity.photo

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.fenvirio.user.ConstDate
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.drarerex.xylibrary.base.PhotoSelectBaseActivity
import com.drarerex.xylibrary.takephoto.model.CropOptions

class PhotoSelectActivity: PhotoSelectBaseActivity(){



    companion object {
        private fun startForResult(activity: BaseActivity, activityClass: Class<*>, photoParam: PhotoSelectBaseActivity.PhotoParam, cropOptions: CropOptions?) {
            PhotoSelectBaseActivity.startForResult(activity, activityClass, photoParam, cropOptions)
        }

        /**
         * cropOptions defaults to null and photoParam to the shared ConstDate.photoParam, so most
         * callers pass only the activity.
         */
        fun startThis(activity: BaseActivity, cropOptions: CropOptions? = null, photoParam: PhotoSelectBaseActivity.PhotoParam = ConstDate.photoParam) {
            PhotoSelectActivity. startForResult(activity, PhotoSelectActivity::class.java, photoParam, cropOptions)
        }
    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_photo_select
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {

        // Cancel just finishes the screen without calling into the base class.
        findViewById<LinearLayout>(R.id. lCamera).setOnClickListener { onCamera() }
        findViewById<LinearLayout>(R.id. lAlbum).setOnClickListener { onAlbum() }
        findViewById<TextView>(R.id. tvCancel).setOnClickListener { finish() }

    }


}
