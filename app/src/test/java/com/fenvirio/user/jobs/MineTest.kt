/*
 * Drives the user's own screens end to end on Robolectric, against a server started once for the
 * class: main's shortcuts, the Mine screen with its order and settings rows, the coupon centre,
 * push-opened messages and the campaign list. The Ui object opens activities from explicit intents
 * and remembers each controller so the @After hook can tear them all down. It also reads started
 * intents, laid-out list rows and web view URLs. Started intents come from a queue, so each
 * started or next call consumes one, and each check must follow the click it belongs to. Tests
 * wait on screen or shared state with Host.idleUntil before asserting.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.*
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.*
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.fenvirio.user.*
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.receiver.JPushReceiver
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.address.*
import com.fenvirio.user.ui.activity.homepage.MessageActivity
import com.fenvirio.user.ui.activity.main.*
import com.fenvirio.user.ui.activity.me.*
import com.fenvirio.user.ui.activity.order.OrderListActivity
import com.fenvirio.user.ui.activity.photo.*
import com.fenvirio.user.ui.activity.setting.*
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.utils.BaseUtils
import com.facebook.drawee.view.SimpleDraweeView
import cn.jpush.android.api.JPushInterface
import kotlinx.android.synthetic.main.activity_coupon_receive.*
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.*
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

/** Screens as a user reaches them; shared by MineTest and SettingsTest. */
internal object Ui {
    // Prefix of the description and campaign pages that the tests expect web views to load.
    const val PAGES = "http://m.apiuser.example/html/"
    // Controllers in opening order; close walks them backwards, so later screens are torn down
    // before the ones that opened them.
    private val opened = mutableListOf<ActivityController<*>>()

    // Each teardown is wrapped in runCatching, so one screen failing to pause, stop or destroy
    // does not leave the rest open; the list is then emptied for the next test.
    fun close() { opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }; opened.clear() }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        // The intent must name its component explicitly, or the !! throws; setup() takes the
        // activity through create, start and resume before it is returned.
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        opened += c
        return c.get()
    }

    fun <T : Activity> open(cls: Class<T>): T = open(Intent(RuntimeEnvironment.getApplication(), cls))
    // Pops the next started intent, so the same start cannot be read again by started or by a
    // later next.
    fun <T : Activity> next(a: Activity): T = open(shadowOf(a).nextStartedActivity)
    // Also pops the queue; it returns null when nothing was started, which makes an assertEquals
    // against a class name fail instead of throwing.
    fun started(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className
    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Laid-out rows of the screen's list, headers left out, in list order. */
    fun rows(a: Activity): List<CustomHolder> = a.findViewById<XRefresher>(R.id.xRefresher).recyclerView.let { rv ->
        (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as CustomHolder }
            .filter { it.itemViewType >= 0 }.sortedBy { it.adapterPosition }
    }

    // Counts every item the adapter holds, laid out or not, so it can exceed rows(a).size; the !!
    // fails if the list has no adapter yet.
    fun count(a: Activity) = a.findViewById<XRefresher>(R.id.xRefresher).recyclerView.adapter!!.itemCount
    fun text(h: CustomHolder, id: Int) = h.getView<TextView>(id).text.toString()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    // Null until the screen's web view has been asked to load something.
    fun loaded(a: Activity): String? = shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /** The page a tap opened, as WebViewActivity loads it. */
    fun page(a: Activity): String? = loaded(next<WebViewActivity>(a))

    /** The info list's urls, as MainActivity loads them. */
    fun infoList(a: BaseActivity) {
        // Starts the same info-list request as the home data loader; the wait ends once
        // BaseUtils.aboutUs is filled, before any title tap that opens a description page.
        HomePageData(a).getInfoListData()
        Host.idleUntil { BaseUtils.aboutUs.isNotEmpty() }
    }

    // Wraps the name and optional payload in a MsgEvent and posts it on the default EventBus,
    // reaching whichever open screens subscribe to it.
    fun post(name: String, o: Any? = null) = EventBus.getDefault().post(MsgEvent(name, o))

}

/**
 * The server is started once for the class and every test signs in a different phone number;
 * screens opened through Ui are closed after each test.
 */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    @After fun close() = Ui.close()

    /**
     * Signs in, opens Mine and waits until its tvPhone view can be found, before any test reads
     * it.
     */
    private fun mine(phone: String): MineActivity {
        Host.signIn(phone)
        val mine = Ui.open(MineActivity::class.java)
        Host.idleUntil { mine.findViewById<View>(R.id.tvPhone) != null }
        return mine
    }

    @Test
    fun mainOpensMineMessagesCouponsAndTheServicePage() {
        Host.signIn("13800050001")
        val main = Ui.open(MainActivity::class.java)
        // Both the service tags and the mobile domain must be loaded, because the service page URL
        // checked below starts with that domain.
        Host.idleUntil { main.flowTag.childCount > 0 && ConstStr.mobiledomain.isNotEmpty() }
        main.rlMy.performClick()
        // Each Ui.started pops the start of the click just before it, so the three shortcuts are
        // checked one by one.
        assertEquals(MineActivity::class.java.name, Ui.started(main))
        main.rlMessage.performClick()
        assertEquals(MessageActivity::class.java.name, Ui.started(main))
        main.rlCoupon.performClick()
        assertEquals(CouponReceiveActivity::class.java.name, Ui.started(main))

        // the service page is the mobile domain plus the category's path; its button closes it and books
        main.rlType.performClick()
        val home = Ui.next<WebViewHomeActivity>(main)
        assertEquals("http://m.apiuser.example/html/category_daily.html", Ui.loaded(home))
        Ui.click(home, R.id.btnEnjoy)
        assertTrue(home.isFinishing)
        assertEquals(AddAddressActivity::class.java.name, Ui.started(main)) // no address yet
    }

    @Test
    fun mineShowsThePhoneOpensItsRowsFollowsAPhoneChangeAndClosesOnLogout() {
        val mine = mine("13800050002")
        // The phone shown is the signed-in number itself.
        assertEquals("13800050002", Ui.text(mine, R.id.tvPhone))
        for ((id, cls) in listOf(R.id.viCampaign to NewCampaignActivity::class.java, R.id.viMyAddress to AddressListActivity::class.java,
                R.id.viCoupon to CouponReceiveActivity::class.java)) {
            Ui.click(mine, id)
            assertEquals(cls.name, Ui.started(mine))
        }
        // Every order row opens the same list and differs only in its int extra "type"; the -1
        // default makes a missing extra fail.
        for ((id, type) in listOf(R.id.viWaitForPay to 2, R.id.viServiceWait to 0, R.id.viServiceAlready to 1, R.id.viAllOrder to 3)) {
            Ui.click(mine, id)
            val i = shadowOf(mine).nextStartedActivity
            assertEquals(OrderListActivity::class.java.name, i.component!!.className)
            assertEquals(type, i.getIntExtra("type", -1))
        }
        shadowOf(mine).clickMenuItem(R.id.menuSetting)
        // Settings is reached through the toolbar menu item and opened, so its quit button can be
        // pressed further down.
        val setting = Ui.next<SettingActivity>(mine)

        // the phone change screen stores the new number and tells the open screens
        SP.getAccountSP().put("account", "13800050092")
        Ui.post("RefreshSafeSettingPhone", "13800050092")
        Host.idleUntil { Ui.text(mine, R.id.tvPhone) == "13800050092" }
        // The signed-in number is put back after the check, so the logout below runs for the
        // original account.
        SP.getAccountSP().put("account", "13800050002")

        // no password: logging out asks to set one first; its other button logs out and closes Mine
        Ui.click(setting, R.id.btnQuit)
        // The wait is on the dialog's message view rather than on any dialog existing.
        Host.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvMessage) != null }
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(setting.getString(R.string.isSetPassword), ask.findViewById<TextView>(R.id.tvMessage).text.toString())
        // tvCancel is the logout choice here; afterwards Mine is finishing and the stored token is
        // empty.
        ask.findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(mine.isFinishing)
        assertEquals("", SP.getAccountSP().getString("token"))
    }

    @Test
    fun couponCentreListsRedeemsByCodeAndExplains() {
        val mine = mine("13800050003")
        Ui.click(mine, R.id.viCoupon)
        val c = Ui.next<CouponReceiveActivity>(mine)
        // A new account's coupon centre starts with exactly one coupon row.
        Host.idleUntil { Ui.rows(c).size == 1 }
        val first = Ui.rows(c)[0]
        assertEquals("¥20.0", Ui.text(first, R.id.tvSum))
        assertEquals("满100.0元可用", Ui.text(first, R.id.tvMan))
        assertEquals("服务券-日常保洁", Ui.text(first, R.id.tvServiceType))
        assertEquals(View.GONE, first.getView<View>(R.id.llSurplusDay).visibility) // 30 days left

        // With the code field empty, a tap only shows a toast and leaves the button disabled;
        // typing any text enables it.
        c.tvRedeemCode.performClick()
        assertEquals(c.getString(R.string.pleaseInputCouponCode), ShadowToast.getTextOfLatestToast())
        assertFalse(c.tvRedeemCode.isEnabled)
        c.etRedeemCode.setText("NOPE")
        assertTrue(c.tvRedeemCode.isEnabled)
        c.tvRedeemCode.performClick()
        // An unknown code is answered with the server's own toast text, so the wait is on that
        // text.
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "兑换码无效" }
        c.etRedeemCode.setText("DEEP50")
        c.tvRedeemCode.performClick()
        // A valid code adds a second row; the success toast is checked only after the list has
        // grown.
        Host.idleUntil { Ui.rows(c).size == 2 }
        assertEquals(c.getString(R.string.couponReceiveSuccess), ShadowToast.getTextOfLatestToast())
        // valid for 2 more days and part of today: the hint rounds up to 3
        val deep = Ui.rows(c).single { Ui.text(it, R.id.tvUseStyle) == "深度保洁满减券" }
        assertEquals(View.VISIBLE, deep.getView<View>(R.id.llSurplusDay).visibility)
        assertEquals("3", Ui.text(deep, R.id.tvSurplusDay))

        // Loads the info list before the title tap, whose page is then compared with the coupon
        // description URL.
        Ui.infoList(c)
        Ui.click(c, R.id.tvTitle)
        assertEquals(Ui.PAGES + "coupon_description.html", Ui.page(c))
    }

    @Test
    fun messagesComeFromAPushFilterByTypeAndOpenCampaignPages() {
        Host.signIn("13800050004")
        val app = RuntimeEnvironment.getApplication()
        // A notification-opened broadcast with a title makes the receiver start MessageActivity;
        // that intent is read from the application's queue and opened.
        JPushReceiver().onReceive(app, Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_TITLE, "新消息"))
        val m = Ui.open<MessageActivity>(shadowOf(app).nextStartedActivity)
        // Four messages exist but not all rows need be laid out, hence the adapter count of 4 and
        // at least two rows.
        Host.idleUntil { Ui.count(m) == 4 && Ui.rows(m).size >= 2 }
        // newest first: a campaign (picture, no text), then a system message (text)
        val (campaign, system) = Ui.rows(m)
        assertEquals("最新活动", Ui.text(campaign, R.id.tvType))
        assertEquals(View.VISIBLE, campaign.getView<View>(R.id.ivImage).visibility)
        assertEquals(View.GONE, campaign.getView<View>(R.id.tvMessageContent).visibility)
        assertEquals("系统消息", Ui.text(system, R.id.tvType))
        assertTrue(Ui.text(system, R.id.tvMessageContent).startsWith("服务范围"))
        // Comparing the peeked intent by identity shows that tapping the system row started
        // nothing new.
        val before = shadowOf(m).peekNextStartedActivity()
        system.getView<View>(R.id.llItem).performClick()
        assertSame(before, shadowOf(m).peekNextStartedActivity())
        campaign.getView<View>(R.id.llItem).performClick()
        assertEquals(Ui.PAGES + "campaign_deep.html", Ui.page(m))

        Ui.click(m, R.id.tvTitle)
        // The title tap opens a filter dialog; at this point its first choice's mark is visible.
        var d = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.ivSelectOne).visibility)
        // Choosing system messages closes the dialog, retitles the screen and reloads the list
        // with two rows, all of the system type.
        d.findViewById<View>(R.id.llSystemMessage).performClick()
        assertFalse(d.isShowing)
        assertEquals(m.getString(R.string.systemMessage), Ui.text(m, R.id.tvTitle))
        Host.idleUntil { Ui.count(m) == 2 && Ui.rows(m).size == 2 && Ui.rows(m).all { Ui.text(it, R.id.tvType) == "系统消息" } }

        Ui.click(m, R.id.tvTitle)
        d = ShadowDialog.getLatestDialog()
        // After the system filter, the reopened dialog shows its third mark instead.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.ivSelectThree).visibility)
        d.findViewById<View>(R.id.llNewActivity).performClick()
        Host.idleUntil { Ui.count(m) == 2 && Ui.rows(m).size == 2 && Ui.rows(m).all { Ui.text(it, R.id.tvType) == "最新活动" } }
    }

    @Test
    fun campaignsUnderWayShowTheirPictureAndTimeAndOpenTheirPage() {
        val mine = mine("13800050005")
        Ui.click(mine, R.id.viCampaign)
        val c = Ui.next<NewCampaignActivity>(mine)
        Host.idleUntil { Ui.rows(c).size == 2 }
        // The expected time comes from the server's own first campaign, formatted by the same
        // DateUtils call, rather than from a fixed string.
        val served = Host.api(Api.api().messageActivity, Param().add("currentPage", "1").add("pageSize", "10"))
            .getJSONObject("data").getJSONArray("list").getJSONObject(0)
        val row = Ui.rows(c)[0]
        assertEquals(DateUtils().timeDateToMinuteOne(served.getLongValue("beginTime")), Ui.text(row, R.id.tvTime))
        // The picture is checked by looking for the image path in the drawee controller's string
        // form.
        assertTrue(row.getView<SimpleDraweeView>(R.id.ivPic).controller.toString().contains("/img/campaign_deep.png"))
        row.getView<View>(R.id.llItem).performClick()
        assertEquals(Ui.PAGES + "campaign_deep.html", Ui.page(c))
    }
}
