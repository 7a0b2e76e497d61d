/*
 * Drives the settings area under Robolectric against the test server that Host starts once per
 * class. The tests check that each settings row opens the screen or page it names, and that logout
 * shows only when signed in. They also check that the safety, notification, score/feedback,
 * user-guide and about-us screens show and store the server's state. Most tests sign in a new
 * phone number through settings(), click rows with Ui and read the intents that Robolectric
 * shadows record. Server effects are polled with Host.idleUntil because requests finish
 * asynchronously.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.*
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.*
import com.fenvirio.user.*
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.*
import com.fenvirio.user.ui.activity.me.*
import com.fenvirio.user.ui.activity.setting.*
import com.fenvirio.user.ui.views.ViewItem
import com.fenvirio.user.utils.MD5Util
import com.zcw.togglebutton.ToggleButton
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        /**
         * The server is started once for the whole class, before any test runs.
         */
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    // Runs after every test, so screens left open by one test do not carry over into the next.
    @After fun close() = Ui.close()

    /** Settings as the Mine page's menu opens it, signed in as [phone]. */
    private fun settings(phone: String): SettingActivity {
        // Signing in comes first because MineActivity and SettingActivity are built afterwards,
        // and this test class checks signed-in state on them, such as the quit button's
        // visibility.
        Host.signIn(phone)
        val mine = Ui.open(MineActivity::class.java)
        shadowOf(mine).clickMenuItem(R.id.menuSetting)
        // Builds the activity that the menu click started from mine, so the SettingActivity
        // carries the intent the menu produced.
        return Ui.next(mine)
    }

    // Sets the account's password through the updatePwd API rather than the UI, with the password
    // MD5-hashed. Asserting code 0 stops the test here if the server refuses.
    private fun setPassword(phone: String) = assertEquals(0, Host.api(Api.api().updatePwd,
        Param().add("phone", phone).add("password", MD5Util.MD5("abc12345")).add("type", "1")).getIntValue("code"))

    // Reads the text on the arrow side of a ViewItem row, where the safety screen shows the masked
    // phone and the password state.
    private fun arrow(a: Activity, row: Int) = a.findViewById<ViewItem>(row).getView<TextView>(R.id.viArrow).text.toString()

    // Clicks a row and takes the next activity started from a. It fails unless that activity is
    // cls, and returns the intent so callers can check extras such as type.
    private fun <T : Activity> opens(a: Activity, row: Int, cls: Class<T>): Intent {
        Ui.click(a, row)
        return shadowOf(a).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    @Test
    fun settingsRowsOpenTheirScreensAndPagesAndLogoutIsHiddenSignedOut() {
        // With user info cleared, SettingActivity opened directly has no user, so the quit button
        // must be GONE.
        SP.clearAllUserInfo()
        val out = Ui.open(SettingActivity::class.java)
        assertEquals(View.GONE, out.findViewById<View>(R.id.btnQuit).visibility)

        val s = settings("13800050011")
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.btnQuit).visibility)
        Ui.infoList(s)
        opens(s, R.id.viSafetySetting, SafeSettingActivity::class.java)
        opens(s, R.id.viNoticeSetting, NotificationsSettingActivity::class.java)
        opens(s, R.id.viUserGuide, UserGuideActivity::class.java)
        Ui.click(s, R.id.viConceal)
        assertEquals(Ui.PAGES + "user_protocol.html", Ui.page(s))
        Ui.click(s, R.id.viAboutUs)
        assertEquals(Ui.PAGES + "about_us.html", Ui.page(s))

        // with a password, logging out only asks to confirm
        setPassword("13800050011")
        Ui.click(s, R.id.btnQuit)
        // The confirm dialog appears asynchronously, so the test waits until the latest dialog has
        // its message view before taking it.
        Host.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvMessage) != null }
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(s.getString(R.string.logout), ask.findViewById<TextView>(R.id.tvMessage).text.toString())
        ask.findViewById<View>(R.id.tvCommit).performClick()
        // Confirming finishes settings and leaves the stored phone as an empty string.
        assertTrue(s.isFinishing)
        assertEquals("", SP.getPhone())
    }

    @Test
    fun safeSettingsShowThePasswordStateAndPhoneAndFollowTheirChanges() {
        val s = settings("13800050012")
        Ui.click(s, R.id.viSafetySetting)
        val safe = Ui.next<SafeSettingActivity>(s)
        // The first three and last four digits are kept: 13800050012 shows as 138****0012.
        assertEquals("138****0012", arrow(safe, R.id.viPhoneNumber))
        // A new account has no password, so once the server answers, the row reads noSetting. The
        // password row then opens SetPasswordActivity with type 1, and the phone row opens
        // TieupPhoneActivity with type 0.
        Host.idleUntil { arrow(safe, R.id.viPassword) == safe.getString(R.string.noSetting) }
        assertEquals(1, opens(safe, R.id.viPassword, SetPasswordActivity::class.java).getIntExtra("type", -1))
        assertEquals(0, opens(safe, R.id.viPhoneNumber, TieupPhoneActivity::class.java).getIntExtra("type", -1))

        // Posting the event switches the row to the change-password text without any server call.
        // After that, the password row opens with type 2.
        Ui.post("RefreshSafeSettingPasswordPage")
        assertEquals(safe.getString(R.string.goChangePassword), arrow(safe, R.id.viPassword))
        assertEquals(2, opens(safe, R.id.viPassword, SetPasswordActivity::class.java).getIntExtra("type", -1))
        // The phone refresh event carries the new number, which is masked the same way:
        // 13900001111 becomes 139****1111.
        Ui.post("RefreshSafeSettingPhone", "13900001111")
        assertEquals("139****1111", arrow(safe, R.id.viPhoneNumber))

        // a password set elsewhere: the page opens on "change"
        setPassword("13800050012")
        Ui.click(s, R.id.viSafetySetting)
        val again = Ui.next<SafeSettingActivity>(s)
        // This new instance never received the event posted to the earlier one, so reaching
        // goChangePassword shows it read the password state from the server.
        Host.idleUntil { arrow(again, R.id.viPassword) == s.getString(R.string.goChangePassword) }
    }

    @Test
    fun notificationTogglesShowAndStoreTheServerState() {
        val s = settings("13800050013")
        Ui.click(s, R.id.viNoticeSetting)
        var n = Ui.next<NotificationsSettingActivity>(s)
        // tb is a local function that reads n, so after n is reassigned it finds the toggles on
        // the second screen.
        fun tb(id: Int) = n.findViewById<ToggleButton>(id)
        // For a new account, both toggles end up selected once the server's notice status arrives.
        Host.idleUntil { tb(R.id.tbPhone).isSelected && tb(R.id.tbMessage).isSelected }
        tb(R.id.tbPhone).performClick()
        // Reads the server's stored flags directly, independent of any screen.
        fun status() = Host.api(Api.api().queryNoticeStatus).getJSONObject("data")
        // The phone toggle turns off only isopenPhoneConfirm; isopenMessagePush must stay on.
        Host.idleUntil { !status().getBooleanValue("isopenPhoneConfirm") }
        assertTrue(status().getBooleanValue("isopenMessagePush"))

        Ui.click(s, R.id.viNoticeSetting)
        // A second screen must show the stored state: phone off, message on.
        n = Ui.next(s)
        Host.idleUntil { tb(R.id.tbMessage).isSelected }
        assertFalse(tb(R.id.tbPhone).isSelected)
        tb(R.id.tbMessage).performClick()
        Host.idleUntil { !status().getBooleanValue("isopenMessagePush") }
    }

    @Test
    fun scoreDialogClosesAsksForTheStoreListingOrLeadsToFeedbackWhichSendsAndLists() {
        val s = settings("13800050014")
        // score() clicks the score row, asserts the dialog is showing and returns it, so each
        // branch starts from a fresh dialog.
        fun score() = Ui.click(s, R.id.viScore).let { ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) } }
        var d = score()
        d.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(d.isShowing)
        d = score()
        // Thumbs up starts an ACTION_VIEW for the store details of the app's package and closes
        // the dialog.
        d.findViewById<View>(R.id.llThumbUp).performClick()
        val store = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.fenvirio.user"), store.data)
        assertFalse(d.isShowing)
        d = score()
        // The negative choice closes the dialog and starts FeedbackActivity, which is taken next.
        d.findViewById<View>(R.id.llNegativeComment).performClick()
        assertFalse(d.isShowing)

        val f = Ui.next<FeedbackActivity>(s)
        // llPro turns visible once the feedback screen has loaded; a successful send hides it
        // again.
        Host.idleUntil { f.findViewById<View>(R.id.llPro).visibility == View.VISIBLE }
        val words = f.findViewById<EditText>(R.id.etWords)
        val send = f.findViewById<View>(R.id.btnCommit)
        // The send button follows the text: it is disabled when the text is empty and enabled with
        // 140 characters.
        assertFalse(send.isEnabled)
        words.setText("x".repeat(140))
        assertTrue(send.isEnabled)
        words.setText("")
        assertFalse(send.isEnabled)
        words.setText("阳台玻璃没有擦干净")
        send.performClick()
        // After a send, the list holds two rows: the user's message and a reply.
        Host.idleUntil { Ui.rows(f).size == 2 }
        assertEquals(f.getString(R.string.commitSuccess), ShadowToast.getTextOfLatestToast())
        assertEquals("", words.text.toString())
        assertEquals(View.GONE, f.findViewById<View>(R.id.llPro).visibility)
        val (mine, reply) = Ui.rows(f)
        assertEquals("阳台玻璃没有擦干净", Ui.text(mine, R.id.tvRight))
        // The time must be a four-digit year followed by two-digit month, day, hour and minute.
        assertTrue(Ui.text(mine, R.id.tvTime).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        // The reply's text is on the left side, while the user's own row uses the right side.
        assertTrue(Ui.text(reply, R.id.tvLeft).startsWith("您好"))
    }

    @Test
    fun userGuideListsHelpTopicsThatOpenTheirPages() {
        // Settings is opened without signing in, so the user guide must be reachable when signed
        // out.
        val s = Ui.open(SettingActivity::class.java)
        Ui.infoList(s)
        Ui.click(s, R.id.viUserGuide)
        val g = Ui.next<UserGuideActivity>(s)
        Ui.click(g, R.id.viAccountNumber)
        val account = Ui.next<UrlListActivity>(g)
        // The account topic lists two entries; clicking the second (index 1) opens
        // change_phone.html.
        Host.idleUntil { Ui.rows(account).size == 2 }
        fun title(h: CustomHolder) = (h.getXItem(R.id.viItem) as ViewItem).getView<TextView>(R.id.viTitle).text.toString()
        assertEquals(listOf("登录密码忘记怎么办", "如何修改绑定手机号"), Ui.rows(account).map { title(it) })
        Ui.rows(account)[1].getView<View>(R.id.llItem).performClick()
        assertEquals(Ui.PAGES + "change_phone.html", Ui.page(account))

        Ui.click(g, R.id.viClean)
        val clean = Ui.next<UrlListActivity>(g)
        // The cleaning topic lists seven entries, and the fourth (index 3) opens
        // return_refund.html.
        Host.idleUntil { Ui.rows(clean).size == 7 }
        assertEquals("退款什么时候到账", title(Ui.rows(clean)[3]))
        Ui.rows(clean)[3].getView<View>(R.id.llItem).performClick()
        assertEquals(Ui.PAGES + "return_refund.html", Ui.page(clean))
    }

    @Test
    fun aboutUsShowsItsHeader() {
        val a = Ui.open(AboutUsActivity::class.java)
        // Host.dump renders the view tree as text; the header counts as shown once the app name
        // appears in it, quoted.
        Host.idleUntil { Host.dump(a.window.decorView).contains("\"" + a.getString(R.string.app_name) + "\"") }
    }
}
