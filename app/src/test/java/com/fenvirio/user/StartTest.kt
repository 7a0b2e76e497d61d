/*
 * Drives the app's cold start without the stub server: the splash is built and the looper clock
 * moved on, the screen it started is checked to be MainActivity, and MainActivity is then built
 * from that same intent and opens on its first step.
 */
package com.fenvirio.user

import android.view.View
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.activity.start.SplashActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainWithItsFirstStep() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs what the splash posted with delays up to 1.5 s; with less time, nextStartedActivity
        // could still be null.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, main.rlTagOne.visibility)
        assertEquals(View.GONE, main.llTagTwo.visibility)
    }
}
