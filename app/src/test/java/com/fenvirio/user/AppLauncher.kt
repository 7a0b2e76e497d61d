package com.fenvirio.user

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.utils.BaseUtils
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

/**
 * Starts the program: the server stand-in, then the app as its manifest declares it (App, then the
 * launcher activity), runs it until MainActivity shows its data, prints the screen and saves a PNG.
 * Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    companion object {
        /**
         * The server and proxy settings are in place before the app makes its first request.
         */
        @BeforeClass @JvmStatic fun server() = Host.startServer()
        @AfterClass @JvmStatic fun stop() = StubServer.stop()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the manifest, so the run follows manifest changes.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // idleUntil also advances the looper clock, so delayed posts that start the next activity
        // fire.
        Host.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Both values come from server answers. Drawing before they arrive would save a screen
        // without that data.
        Host.idleUntil { main.flowTag.childCount > 0 && BaseUtils.servePhone.isNotEmpty() }

        val root = main.window.decorView
        println(Host.dump(root))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The system property launcher.png overrides where the PNG is saved.
        val png = File(System.getProperty("launcher.png", "target/main-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + png.absolutePath)
    }
}
