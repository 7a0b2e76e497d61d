/*
 * Reports whether an active network is present and connected.
 */
package com.fenvirio.user.ui.views.network

import android.content.Context
import android.net.ConnectivityManager

class NetWorkAvalible {

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this is null, and null == true gives false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
