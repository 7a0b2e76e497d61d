package com.fenvirio.user

import android.content.Context
import android.support.multidex.MultiDex
import com.fenvirio.user.sp.SP
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Host side of one JVM running many tests: each test is a new process to the app with fresh
 * SharedPreferences, so when the app starts (App.attachBaseContext installs MultiDex first) SP's
 * cached stores start empty too, as on a device, instead of holding the last test's signed-in user.
 */
@Implements(MultiDex::class)
class HostReset {

    /**
     * The interface through which the real MultiDex.install can be reached while this shadow
     * replaces it.
     */
    @ForType(MultiDex::class)
    interface MultiDexReflector {
        @Static @Direct
        fun install(context: Context)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun install(context: Context) {
            for (name in listOf("accountStorage", "publicStorage"))
                // Each name must stay a static field declared on SP; otherwise getDeclaredField
                // throws and the app fails to start.
                SP::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            // Caches are nulled before the real install, so nothing the app reads afterwards comes
            // from an earlier test.
            reflector(MultiDexReflector::class.java).install(context)
        }
    }
}
