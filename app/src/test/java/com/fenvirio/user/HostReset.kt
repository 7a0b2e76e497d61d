package com.fenvirio.user

import com.drarerex.xylibrary.base.XyBaseActivity
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowActivity

/**
 * Host side of one JVM running many tests: each test is a new process to the app, so the screens'
 * static bookkeeping (live activities, the foreground one, the loading dialog) starts empty again,
 * as it does when a device starts the app.
 */
@Implements(XyBaseActivity::class)
class HostReset : ShadowActivity() {
    companion object {
        @JvmStatic
        @Resetter
        fun reset() {
            for (name in listOf("sForeground", "sLoadingDialog", "sLoadingOwner"))
                XyBaseActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            XyBaseActivity.getActivities().clear()
        }
    }
}
