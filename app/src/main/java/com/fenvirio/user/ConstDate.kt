/*
 * Holds shared, mutable photo-selection settings: a PhotoParam with compression on and CropOptions
 * with cropping off.
 */
package com.fenvirio.user

import com.drarerex.xylibrary.base.PhotoSelectBaseActivity
import com.drarerex.xylibrary.takephoto.model.CropOptions

/**
 * 描述: 选择相机相册数据
 */

class ConstDate {
    companion object {
        var photoParam: PhotoSelectBaseActivity.PhotoParam = PhotoSelectBaseActivity.PhotoParam()
                .setUseCompress(true) //压缩工具

        var cropOptions = CropOptions.Builder().create().setCrop(false)
    }
}
