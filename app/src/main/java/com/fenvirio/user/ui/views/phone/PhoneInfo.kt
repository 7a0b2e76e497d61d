/*
 * Reads device identity values: the device name, OS release and model from Build, plus the
 * telephony device ID and the Android ID, both of which need a Context.
 */
package com.fenvirio.user.ui.views.phone

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

class PhoneInfo {

    //AndroidName
    val phoneDevice: String
        get() = Build.DEVICE

    //AndroidVersion
    val phoneRelease: String
        get() = Build.VERSION.RELEASE

    //AndroidModel
    val phoneModel: String
        get() = Build.MODEL

    //AndroidImei
    @SuppressLint("MissingPermission")
    fun getIMEI(ctx: Context): String {
        // If the phone-state permission is missing, the SecurityException is caught and an empty
        // string is returned instead of an ID.
        return try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.deviceId
        } catch (e: SecurityException) {
            e.printStackTrace()
            ""
        }

    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }



}
