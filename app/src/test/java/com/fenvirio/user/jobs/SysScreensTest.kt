/*
 * Exercises app pieces outside the main screens under Robolectric: the push alias and notification
 * opening, the crash screen in release and debug modes, the update helper's dialog texts, photo
 * picking with compression, and the tips screen's callback. Private members of App, JPushInterface
 * and DownloadHelper are reached by reflection to run start-up steps or read stored settings.
 * host() builds an AboutUsActivity only to start other activities from. Started activities are
 * then built from the intents their shadows record.
 */
package com.fenvirio.user.jobs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.drarerex.xylibrary.Xy
import com.drarerex.xylibrary.base.PhotoSelectBaseActivity
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.takephoto.model.TImage
import com.drarerex.xylibrary.utils.crashUtil.CrashActivity
import com.drarerex.xylibrary.utils.downloadHelper.DownloadHelper
import com.fenvirio.user.App
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.homepage.MessageActivity
import com.fenvirio.user.ui.activity.photo.PhotoSelectActivity
import com.fenvirio.user.ui.activity.setting.AboutUsActivity
import com.fenvirio.user.ui.activity.show.TipsActivity
import kotlinx.android.synthetic.main.activity_tips.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Push, crash screen, update helper, photo picking and the tips screen. */
@RunWith(RobolectricTestRunner::class)
class SysScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun host() = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()

    @Test
    fun pushAliasIsTheUserAndOpenedNotificationShowsMessages() {
        Host.signIn("13800060101")
        shadowOf(app).clearNextStartedActivities()
        // Runs App's private initJPush after sign-in, so the alias it sets is the signed-in user.
        App::class.java.getDeclaredMethod("initJPush").apply { isAccessible = true }.invoke(app)
        Host.idleUntil { true }
        // setAlias stores an alias only when it is non-null, 40 characters or fewer, and made of
        // allowed characters. Here the stored value must equal the userId.
        assertEquals(SP.getAccountSP().getString("userId"),
            JPushInterface::class.java.getDeclaredField("alias").apply { isAccessible = true }.get(null))

        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification is posted first, so the test can later show that opening one clears them
        // all.
        nm.notify(7, Notification.Builder(app, "push").setSmallIcon(R.mipmap.icon_message).build())
        // A received custom message must not start any activity.
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.packageName)
            .putExtra(JPushInterface.EXTRA_MESSAGE, "hello"))
        Host.idleUntil { true }
        assertNull(shadowOf(app).nextStartedActivity)
        // Opening a notification starts MessageActivity with the title and leaves no notifications
        // behind.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.packageName)
            .putExtra(JPushInterface.EXTRA_TITLE, "订单已完成"))
        Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, opened.component!!.className)
        assertEquals("订单已完成", opened.getStringExtra(JPushInterface.EXTRA_TITLE))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun uncaughtExceptionOpensCrashScreen() {
        // The worker's uncaught exception must lead to CrashActivity. join makes sure it has
        // happened before the check.
        Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component!!.className)
        // This build (version code 110) is a release build: no details.
        val crash = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        assertEquals("", crash.findViewById<TextView>(R.id.tv).text.toString())
        // The button finishes the crash screen.
        crash.findViewById<Button>(R.id.btn).performClick()
        assertTrue(crash.isFinishing)
        // Xy.init with false gives a crash screen that includes the exception message. true is
        // restored in finally so later tests keep the release behaviour.
        Xy.init(app, false)
        try {
            val debug = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
            assertTrue(debug.findViewById<TextView>(R.id.tv).text.contains("boom in worker"))
        } finally {
            Xy.init(app, true)
        }
    }

    @Test
    fun updateHelperDialogTexts() {
        // Reads a private static of DownloadHelper and casts it to T unchecked.
        fun <T> field(name: String) = DownloadHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
        val o = field<DownloadHelper.DownloadOptions>("options")
        assertEquals(listOf("立即更新", "下次再说", "正在更新…", "取消更新"), listOf(o.updateNow, o.nextTime, o.updating, o.cancelUpdate))
        // The confirm builder uses updateNow as the title and the given text as the message.
        val d = field<DownloadHelper.OnShowDownloadDialog>("showDialog").getConfirmDialogBuilder(host(), "1.2.0: faster booking").show()
        assertEquals("立即更新", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals("1.2.0: faster booking", d.findViewById<TextView>(android.R.id.message)!!.text)
    }

    private fun openPhoto(): PhotoSelectActivity {
        val host = host()
        PhotoSelectActivity.startThis(host)
        val started = shadowOf(host).nextStartedActivityForResult
        // The picker is started for result with PhotoSelectBaseActivity.REQUEST_CODE, then built
        // from that intent.
        assertEquals(PhotoSelectBaseActivity.REQUEST_CODE, started.requestCode)
        return Robolectric.buildActivity(PhotoSelectActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun photoRowsStartSystemPickersAndPickedImageComesBackCompressed() {
        // Camera permission is granted up front; the camera row then starts ACTION_IMAGE_CAPTURE
        // for result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = openPhoto()
        photo.findViewById<android.view.View>(R.id.lCamera).performClick()
        val camera = shadowOf(photo).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        photo.findViewById<android.view.View>(R.id.lAlbum).performClick()
        val album = shadowOf(photo).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, album.intent.action)

        // A 3000x2000 JPEG at quality 100 is the picked image, large enough that compression must
        // shrink it.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/42")
        // The content resolver serves those bytes for the picked URI, and the album result
        // delivers that URI.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg.toByteArray()))
        shadowOf(photo).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(picked))
        Host.idleUntil { photo.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        @Suppress("UNCHECKED_CAST")
        val image = (shadowOf(photo).resultIntent.getSerializableExtra(PhotoSelectBaseActivity.EXTRA_IMAGES) as ArrayList<TImage>).single()
        // Decoding only the bounds reads the width without loading the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(image.compressPath, bounds)
        assertEquals(750, bounds.outWidth) // longer side at most 1280: 3000 / 4
        // The compressed file must also be smaller on disk than the original.
        assertTrue(File(image.compressPath).length() < File(image.originalPath).length())

        // A second picker, cancelled with tvCancel, finishes with RESULT_CANCELED.
        val cancelled = openPhoto()
        cancelled.findViewById<TextView>(R.id.tvCancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun tipsScreenShowsOptionsAndReportsTrue() {
        val host = host()
        var answer: Any? = null
        // The callback captures what the screen reports. Title, content and status image are set
        // on the options before starting.
        TipsActivity.startThis(host, TipsActivity.TipsOptions(Interfaces.CB<Any> { answer = it }).apply {
            title = "支付结果"; content = "支付失败，请重试"; statusImgRes = R.mipmap.icon_service_already })
        val tips = Robolectric.buildActivity(TipsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("支付失败，请重试", tips.tvContent.text.toString())
        assertEquals(R.mipmap.icon_service_already, shadowOf(tips.ivStatus.drawable).createdFromResId)
        assertEquals("支付结果", tips.toolbar.title)
        // Commit reports true to the callback and finishes the screen.
        tips.btnCommit.performClick()
        assertEquals(true, answer)
        assertTrue(tips.isFinishing)

        // With options cleared, a TipsActivity built without them finishes at once.
        TipsActivity.options = null
        assertTrue(Robolectric.buildActivity(TipsActivity::class.java).setup().get().isFinishing)
    }
}
