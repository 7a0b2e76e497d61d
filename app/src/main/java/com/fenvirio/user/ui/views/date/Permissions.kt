/*
 * Two steps for location access: ask for a runtime permission only when it is not yet granted, and
 * open the system location settings for a result.
 */
package com.fenvirio.user.ui.views.date

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.fenvirio.user.ConstSize

class Permissions {
    companion object {

        //未授权时申请，结果回到 onRequestPermissionsResult(requestCode)
        fun getPermissions(activity: Activity, permission: String, requestCode: Int) {
            // When the permission is already granted nothing happens and
            // onRequestPermissionsResult is not called, so callers must not wait for it.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }

        //打开系统定位设置，返回时 onActivityResult 收到 ConstSize.SETTING_PERMISSION
        fun openGPSSettings(activity: Activity) {
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ConstSize.SETTING_PERMISSION)
        }
    }
}
