/*
 * Robolectric tests that drive MainActivity's booking flow end to end: signing in, adding an
 * address through the place search, moving through the step panels (category, duration option,
 * date grid, confirm and pay), and paying by WeChat, by Alipay or in full with a coupon. The
 * helpers chain together: booker signs a new user in and adds an address, toStep2 and toStep4
 * advance the panels, and days and cell read the date grid's adapter. State shared across tests is
 * static: the account store and XyBaseActivity's activity list are reset before each test, while
 * the map spies keep their records in companion lists that a test clears itself. Started screens
 * are read with next(), which consumes intents in the order they were started.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.drarerex.xylibrary.adapter.XAdapter
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.bean.DateListData
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.account.LoginActivity
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.activity.address.AddressListActivity
import com.fenvirio.user.ui.activity.address.AddressSelectActivity
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.activity.me.CouponReceiveActivity
import com.fenvirio.user.ui.activity.me.MineActivity
import com.fenvirio.user.ui.activity.order.OrderDetailActivity
import com.fenvirio.user.ui.activity.photo.WebViewHomeActivity
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.ui.views.payment.alipay.AlipayUtil
import com.fenvirio.user.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewGroup
import java.time.Duration
import java.time.LocalDate
import com.tencent.mm.opensdk.channel.a.a as WxMessage

/** What the app asks of the map (AMap draws nothing here, so nothing can be read back from it). */
@Implements(AMap::class)
class MapSpy {
    /**
     * Static lists that fresh() does not reset, so a test that reads them clears them first, as
     * the map test does before tapping rlAddress.
     */
    companion object { val cameras = mutableListOf<CameraUpdate>(); val markers = mutableListOf<MarkerOptions>() }
    /**
     * Records each camera move instead of drawing it, so a test can read the target and zoom from
     * the last one.
     */
    @Implementation fun moveCamera(update: CameraUpdate) { cameras.add(update) }
    /**
     * Keeps the options in call order, so markers[0] is the first marker added after the list was
     * cleared.
     */
    @Implementation fun addMarker(options: MarkerOptions): Marker? { markers.add(options); return null }
    /**
     * Emptying the record on clear() means markers holds only what the app added since it last
     * cleared the map.
     */
    @Implementation fun clear() { markers.clear() }
}

/** Whether a screen hands its destroy on to its map view. */
@Implements(MapView::class)
class MapViewSpy : ShadowViewGroup() {
    /**
     * Counts onDestroy calls across every MapView instance in the process; nothing here resets it.
     */
    companion object { var destroyed = 0 }
    @Implementation fun onDestroy() { destroyed++ }
}

/**
 * Each test signs in with its own phone number, so one test's orders and coupons are not read as
 * another's.
 */
@RunWith(RobolectricTestRunner::class)
class BookingTest {
    companion object {
        /**
         * Started once for the whole class, not once per test.
         */
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    /** A fresh install: the account store (a static) emptied, earlier tests' screens deaf to events. */
    @Before fun fresh() {
        // An empty account store makes MainActivity start signed out, which the home test relies
        // on when each tap leads to LoginActivity.
        SP.getAccountSP().clear()
        // Screens left over from earlier tests are unregistered first, so they cannot react to
        // events posted in this test (a pay result, say). Only then is the list cleared.
        XyBaseActivity.getActivities().forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
        XyBaseActivity.getActivities().clear()
    }

    /**
     * setup() runs create, start and resume. The wait on flowTag's children means the category has
     * loaded before a test reads or clicks it.
     */
    private fun main(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.idleUntil { c.get().flowTag.childCount > 0 }
        return c
    }

    /** The next screen [a] started, past the location permission requests. */
    private fun next(a: Activity): Intent {
        // Skips the permission-request intents that can be queued ahead of or between real starts.
        // The !! fails the test at once when nothing else was started, and each call consumes what
        // it reads.
        while (true) shadowOf(a).nextStartedActivity!!.let { if (it.action != "android.content.pm.action.REQUEST_PERMISSIONS") return it }
    }

    /**
     * Fails on the class name when the next started screen is not T, then builds T from that same
     * intent, so its extras arrive exactly as the app sent them.
     */
    private inline fun <reified T : Activity> open(from: Activity): T {
        val i = next(from)
        assertEquals(T::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /** Until every request has answered (the loading dialog is gone). */
    private fun settle() = Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * Compares the latest toast's text exactly; an earlier toast with the same text would satisfy
     * the wait at once.
     */
    private fun toast(text: String) = Host.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Only rows currently attached as children are searched, so a row scrolled off screen is never
     * found. When several rows contain text, the first attached one is returned.
     */
    private fun row(rv: RecyclerView, text: String): View {
        Host.idleUntil { (0 until rv.childCount).any { Host.dump(rv.getChildAt(it)).contains(text) } }
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { Host.dump(it).contains(text) }
    }

    /** Adds an address at [place] on the AddAddressActivity [from] opened, through the place search. */
    private fun addAddress(from: Activity, place: String) {
        val add = open<AddAddressActivity>(from)
        add.findViewById<View>(R.id.rlSearchAddress).performClick()
        val search = open<AddressSelectActivity>(add)
        // Typing the place starts the search; the wait in row() lets the results arrive before the
        // matching row is tapped.
        search.findViewById<XItem>(R.id.xiSearch).getView<EditText>(R.id.et).setText(place)
        row(search.findViewById<XRefresher>(R.id.xRefresher).recyclerView, place).performClick()
        // The picked place travels back to AddAddressActivity, which shows it in tvAddressBasic
        // before the detail is typed.
        Host.idleUntil { add.findViewById<TextView>(R.id.tvAddressBasic).text.contains(place) }
        add.findViewById<EditText>(R.id.etAddressDetail).setText("3栋1201")
        // Clicking tvTitle saves the address; the wait on isFinishing confirms the save has
        // answered.
        add.findViewById<View>(R.id.tvTitle).performClick()
        Host.idleUntil { add.isFinishing }
    }

    /** A new user signed in on Main; "enjoy" without an address opens AddAddressActivity, where one is added. */
    private fun booker(phone: String, place: String = "华润城"): ActivityController<MainActivity> {
        // signIn gives back the sign-in screen, whose started intents are drained next.
        val code = Host.signIn(phone)
        while (shadowOf(code).nextStartedActivity != null) Unit // the address screen sign-in opens for a new user: left
        val c = main()
        // With no saved address, enjoy leads to AddAddressActivity instead of step 2, and
        // addAddress picks that screen up through next().
        c.get().btnEnjoy.performClick()
        addAddress(c.get(), place)
        // Waits until Main's own address shows the new place, so the caller starts with the
        // address loaded.
        Host.idleUntil { c.get().address.addressBasic.contains(place) }
        return c
    }

    /**
     * The duration options and step-2 buttons sit in the first child of xRefresherType's list, so
     * that child must be laid out before option() looks ids up in it; toStep2 waits for this.
     */
    private fun header(m: MainActivity): View = m.xRefresherType.recyclerView.getChildAt(0)
    private fun option(m: MainActivity, id: Int): View = header(m).findViewById(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun texts(vararg v: TextView) = v.map { it.text.toString() }

    /** Step 1 → 2; waits for the prices, the schedule and the coupon. */
    private fun toStep2(m: MainActivity) {
        m.btnEnjoy.performClick()
        settle()
        // viTypeTwo's price stays empty until the prices arrive, so a non-empty tvPrice marks step
        // 2 as ready.
        Host.idleUntil { text(option(m, R.id.viTypeTwo), R.id.tvPrice).isNotEmpty() }
    }

    private fun toStep4(m: MainActivity) {
        toStep2(m)
        // A 4-hour booking pre-picks a date, so step 3 can be passed without tapping a cell.
        option(m, R.id.tvNextStep).performClick()
        m.tvDateNextStep.performClick()
        assertEquals(View.VISIBLE, m.llTagFour.visibility)
    }

    /**
     * The cast is unchecked. dataList holds the grid's cells in display order, leading blanks
     * included.
     */
    @Suppress("UNCHECKED_CAST")
    private fun days(m: MainActivity) = (m.xRefresher.recyclerView.adapter as XAdapter<DateListData.Data.Item>).dataList

    /**
     * Scrolling to the position and waiting for its holder to bind lets clicks reach cells beyond
     * the first screen. indexOf uses equals, so the first equal item wins.
     */
    private fun cell(m: MainActivity, day: DateListData.Data.Item): View {
        val rv = m.xRefresher.recyclerView
        val pos = days(m).indexOf(day)
        rv.scrollToPosition(pos)
        Host.idleUntil { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * A depth-first search for a TextView whose text is exactly s anywhere under v. It finds text
     * drawn in the window, which ShadowToast would not report.
     */
    private fun hasText(v: View, s: String): Boolean =
        (v is TextView && v.text.toString() == s) || (v is ViewGroup && (0 until v.childCount).any { hasText(v.getChildAt(it), s) })

    @Test
    fun homeShowsTheFirstCategoryAndSendsSignedOutUsersToSignIn() {
        val m = main().get()
        // Signed out, flowTag lists the first category's three tags in this order.
        assertEquals(listOf("专业工具", "持证上岗", "不满意重做"), (0 until m.flowTag.childCount).map { (m.flowTag.getChildAt(it) as TextView).text.toString() })
        // The image controller's toString carries the URL; passing it as the message shows it when
        // the check fails.
        assertTrue(m.sivPic.controller.toString(), m.sivPic.controller.toString().contains("/img/category_daily.png"))
        assertEquals(View.VISIBLE, m.viewRed.visibility)
        // Each of these taps starts LoginActivity while signed out, and next() consumes one start
        // per tap.
        for (v in listOf(m.btnEnjoy, m.rlCoupon, m.rlMessage, m.rlMy, m.rlSettingAddress)) {
            v.performClick()
            assertEquals(LoginActivity::class.java.name, next(m).component!!.className)
        }
        m.rlType.performClick()
        val page = open<WebViewHomeActivity>(m)
        assertEquals("/html/category_daily.html", page.intent.getStringExtra("url"))
        // The description page's enjoy finishes the page. The sign-in start is then read from m,
        // where it was recorded.
        page.findViewById<View>(R.id.btnEnjoy).performClick()
        assertTrue(page.isFinishing)
        assertEquals(LoginActivity::class.java.name, next(m).component!!.className)
        // A second MainActivity in the same test has viewRed gone, while the first showed it.
        assertEquals(View.GONE, main().get().viewRed.visibility)
    }

    @Test
    fun fourHoursPaidThroughWeChatOpensTheOrder() {
        val c = booker("13800020001")
        val m = c.get()
        toStep2(m)
        // Flattened as time then price for option one, then for option two.
        assertEquals(listOf("4小时保洁", "160元", "8小时保洁", "300元"),
            listOf(R.id.viTypeOne, R.id.viTypeTwo).flatMap { o -> listOf(R.id.tvTimeLength, R.id.tvPrice).map { text(option(m, o), it) } })
        assertTrue(option(m, R.id.viTypeOne).findViewById<View>(R.id.tvTimeLength).isSelected)
        // An alpha of 0.3 marks the unselected option.
        assertEquals(0.3f, option(m, R.id.viTypeTwo).alpha)
        option(m, R.id.tvNextStep).performClick()
        assertEquals(View.VISIBLE, m.rlTagThree.visibility)
        // a 4-hour booking takes the first free day itself, its morning when free
        val first = days(m).first { it.status == 0 }
        assertEquals(first, m.orderStartTime)
        // Type 0 is morning and 1 is afternoon, matching the expected tvTimeOne text below.
        assertEquals(if (first.morningStatus == 0) 0 else 1, m.orderStartTimeType)
        assertTrue(cell(m, first).findViewById<View>(R.id.viewBg).isSelected)
        m.tvDateNextStep.performClick()
        // The date text turns the first two dashes of month into the year and month marks and
        // appends the day mark. 140.0 is the 160 option price less the 20.0 coupon. The address is
        // the place plus the detail from addAddress, joined by two spaces.
        assertEquals(listOf("广东省深圳市南山区华润城润府  3栋1201", "  13800020001", "4小时服务",
            first.month.replaceFirst("-", "年").replaceFirst("-", "月") + "日", if (first.morningStatus == 0) "上午" else "下午", "140.0元", "已优惠20.0元"),
            texts(m.tvAddress, m.tvNameAndPhone, m.tvTimeLength, m.tvDateOne, m.tvTimeOne, m.tvPrice, m.tvCoupon))
        assertTrue(m.ivWechatPay.isSelected)
        m.tvCommitPay.performClick()
        // No WeChat client exists under Robolectric, so the test delivers WeChat's answer itself.
        toast("未安装微信客户端")

        // WeChat's answer: a pay response with errCode 0, as WeChat sends it to the app's WXPayEntryActivity
        val extras = Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) }
        // The extras carry what the SDK checks on arrival: the token, SDK version, sender package,
        // and a checksum computed by the SDK's own routine for that package.
        val wx = Intent(m, WXPayEntryActivity::class.java).putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxMessage.a(null, 1, "com.tencent.mm"))
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java, wx).setup().get().isFinishing)
        // Handling the response puts Main back on step 1.
        assertEquals(View.VISIBLE, m.rlTagOne.visibility)
        // The order detail is started only after Main passes through pause and resume.
        c.pause().resume()
        val detail = next(m)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertTrue(detail.getStringExtra("orderId")!!.isNotEmpty())
    }

    @Test
    fun alipayLeavesTheOrderUnpaidAndMainOnStepOne() {
        val m = booker("13800020002").get()
        toStep4(m)
        m.rlAliPay.performClick()
        // The pay choices are exclusive: selecting one deselects the other.
        assertTrue(m.ivAliPay.isSelected && !m.ivWechatPay.isSelected)
        m.rlWechatPay.performClick()
        assertTrue(!m.ivAliPay.isSelected && m.ivWechatPay.isSelected)
        m.rlAliPay.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // a few seconds on step 4, as a user takes
        m.tvCommitPay.performClick()
        settle()
        // Committing returns Main to step 1 before Alipay has answered.
        assertTrue(m.rlTagOne.visibility == View.VISIBLE && m.llTagFour.visibility == View.GONE)
        // PayTask answers (unpaid) on AlipayUtil's thread: it starts, then ends; once it has, nothing opens
        Host.idleUntil { Host.running(AlipayUtil::class.java) }
        Host.idleUntil { !Host.running(AlipayUtil::class.java) }
        // One more idle pass lets anything posted as the thread ended run before the check.
        Host.idleUntil { true }
        // Drains every started intent. An empty list of component names means no screen opened.
        assertEquals(listOf<String>(), generateSequence { shadowOf(m).nextStartedActivity }.mapNotNull { it.component?.className }.toList())
        assertEquals(View.VISIBLE, m.rlTagOne.visibility)
    }

    @Test
    fun aCouponThatPaysInFullOpensTheOrderDetail() {
        val m = booker("13800020003").get()
        m.rlCoupon.performClick()
        // Tapping the coupon entry hides the red dot even before the coupon screen is used.
        assertEquals(View.GONE, m.viewRed.visibility)
        val coupons = open<CouponReceiveActivity>(m)
        coupons.findViewById<EditText>(R.id.etRedeemCode).setText("CLEAN160")
        coupons.findViewById<View>(R.id.tvRedeemCode).performClick()
        toast("兑换成功")
        toStep4(m)
        // The redeemed 160 coupon equals the 4-hour price, so 160 − 160 leaves 0.0, and the pay
        // rows hide.
        assertEquals(listOf("0.0元", "已优惠160.0元"), texts(m.tvPrice, m.tvCoupon))
        assertEquals(View.GONE, m.rlWechatPay.visibility)
        assertEquals(View.GONE, m.rlAliPay.visibility)
        // With nothing to pay, commit opens the order detail directly, with no pay response
        // needed.
        m.tvCommitPay.performClick()
        settle()
        assertEquals(OrderDetailActivity::class.java.name, next(m).component!!.className)
        assertEquals(View.VISIBLE, m.rlTagOne.visibility)
    }

    @Test
    fun eightHoursTakeADateAndHalfDayFromTheDialog() {
        val m = booker("13800020004").get()
        toStep2(m)
        option(m, R.id.viTypeTwo).performClick()
        settle()
        // Picking viTypeTwo reloads; the alpha swap shows the selection moved.
        Host.idleUntil { option(m, R.id.viTypeTwo).alpha == 1.0f }
        assertEquals(0.3f, option(m, R.id.viTypeOne).alpha)
        assertEquals(View.VISIBLE, m.llTagTwo.visibility)
        // Unlike the 4-hour option, an 8-hour booking leaves orderStartTime with no date.
        assertEquals("", m.orderStartTime.month)
        // A second click on the already selected option advances to step 3.
        option(m, R.id.viTypeTwo).performClick()
        assertEquals(View.VISIBLE, m.rlTagThree.visibility)
        m.tvDateNextStep.performClick()
        assertEquals("请选择服务日期", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, m.rlTagThree.visibility)

        // A day with both halves free, so either start can be chosen.
        val day = days(m).first { it.status == 0 && it.afternoonStatus == 0 && it.morningStatus == 0 }
        cell(m, day).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ivMoringTypeSelect).visibility)
        dialog.findViewById<View>(R.id.llAfternoon).performClick()
        assertFalse(dialog.isShowing)
        val next = LocalDate.parse(day.month).plusDays(1)
        assertEquals(View.VISIBLE, m.llDateTwo.visibility)
        // An afternoon start of 8 hours spills into the next day's morning, giving two date rows.
        // 280.0 is 300 less the 20.0 coupon.
        assertEquals(listOf("下午", "%d年%02d月%02d日".format(next.year, next.monthValue, next.dayOfMonth), "上午", "280.0元"),
            texts(m.tvTimeOne, m.tvDateTwo, m.tvTimeTwo, m.tvPrice))

        m.tvPayReturn.performClick()
        cell(m, day).performClick()
        val again = ShadowDialog.getLatestDialog()
        // The dialog reopens with the last choice, afternoon, marked.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivAfternoonTypeSelect).visibility)
        again.findViewById<View>(R.id.llMorning).performClick()
        assertEquals("上午  下午", m.tvTimeOne.text.toString())
        // A morning start fits in one day: one row shows both halves and the second date row
        // hides.
        assertEquals(View.GONE, m.llDateTwo.visibility)

        // another date, its dialog closed with no half-day: that date's half-day is not the last one's
        m.tvPayReturn.performClick()
        // Month strings are compared as text, which follows date order for the year-month-day form
        // parsed above.
        cell(m, days(m).first { it.status == 0 && it.month > day.month }).performClick()
        ShadowDialog.getLatestDialog().cancel()
        m.tvDateNextStep.performClick()
        m.tvCommitPay.performClick()
        assertEquals("请选择上午或下午开始服务", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedCategoryListIsShownAndEnjoyStillOpensStepTwo() {
        booker("13800020008")
        System.setProperty("stub.refuse", "/user/api/v1/category/list")
        try {
            val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            toast("服务繁忙，请稍后再试")
            Host.idleUntil { m.address.id != 0 }
            m.btnEnjoy.performClick()
            assertEquals(View.VISIBLE, m.llTagTwo.visibility)
        } finally {
            System.clearProperty("stub.refuse")
        }
    }

    @Test
    fun dateGridFromTheFirstWithFullDaysAndHalfDaysNotSelectable() {
        val m = booker("13800020005", "碧海花园").get()
        // book the first free morning until the two workers near this address are taken there
        for (i in 0..4) {
            toStep2(m)
            option(m, R.id.tvNextStep).performClick()
            if (m.orderStartTime.morningStatus == 1) break
            m.tvDateNextStep.performClick()
            m.rlAliPay.performClick()
            m.tvCommitPay.performClick()
            settle()
        }
        val list = days(m)
        val firstOfMonth = LocalDate.now().withDayOfMonth(1)
        // DayOfWeek.value runs 1 (Monday) to 7 (Sunday), so % 7 makes Sunday 0. A month starting
        // on a Wednesday (3) gets 3 blank cells before its first day.
        val blanks = firstOfMonth.dayOfWeek.value % 7
        // Sixty dated cells follow the blanks.
        assertEquals(blanks + 60, list.size)
        assertTrue(list.take(blanks).all { it.month.isEmpty() })
        assertEquals(firstOfMonth.toString(), list[blanks].month)
        assertEquals("${firstOfMonth.monthValue}月", text(cell(m, list[blanks]), R.id.tvMonth))
        assertEquals(7, (m.xRefresher.recyclerView.layoutManager as StaggeredGridLayoutManager).spanCount)

        val picked = m.orderStartTime
        // The picked day has its morning taken and the afternoon chosen.
        assertTrue(picked.morningStatus == 1 && m.orderStartTimeType == 1)
        val full = list.first { it.month.isNotEmpty() && it.status != 0 }
        val fullCell = cell(m, full)
        assertEquals("已约满", text(fullCell, R.id.tvType))
        val before = ShadowDialog.getLatestDialog()
        fullCell.performClick()
        // A full day does nothing when tapped: no new dialog opens and orderStartTime keeps the
        // same object.
        assertTrue(ShadowDialog.getLatestDialog() === before && m.orderStartTime === picked)

        cell(m, picked).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE),
            listOf(R.id.tvMoringType, R.id.llMoringType, R.id.ivAfternoonTypeSelect).map { dialog.findViewById<View>(it).visibility })
        dialog.findViewById<View>(R.id.llMorning).performClick()
        // Tapping the taken morning leaves the dialog open; only the afternoon choice closes it.
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.llAfternoon).performClick()
        assertEquals("下午", m.tvTimeOne.text.toString())
    }

    @Test
    fun backFromEachStepAndSwitchingTheAddress() {
        val m = booker("13800020006").get()
        // the description page's "enjoy" comes back to step 2
        m.rlType.performClick()
        // Signed in, the description page's enjoy returns to step 2 instead of sign-in.
        open<WebViewHomeActivity>(m).findViewById<View>(R.id.btnEnjoy).performClick()
        settle()
        assertEquals(View.VISIBLE, m.llTagTwo.visibility)
        option(m, R.id.tvReturn).performClick()
        // Returning from step 2 restores step 1, including rlMessage.
        assertTrue(m.rlTagOne.visibility == View.VISIBLE && m.llTagTwo.visibility == View.GONE && m.rlMessage.visibility == View.VISIBLE)
        toStep2(m)
        option(m, R.id.tvNextStep).performClick()
        m.tvDateReturn.performClick()
        assertTrue(m.llTagTwo.visibility == View.VISIBLE && m.rlTagThree.visibility == View.GONE)
        option(m, R.id.tvNextStep).performClick()
        m.tvDateNextStep.performClick()
        m.tvPayReturn.performClick()
        assertTrue(m.rlTagThree.visibility == View.VISIBLE && m.llTagFour.visibility == View.GONE)
        m.tvDateNextStep.performClick()

        // rlTop: the address list returns the pick to the confirm step
        m.rlTop.performClick()
        val list = open<AddressListActivity>(m)
        list.findViewById<View>(R.id.btnAddAddress).performClick()
        addAddress(list, "海岸城")
        // Waiting for two entries in Main's list makes sure the new address's row exists before it
        // is tapped.
        Host.idleUntil { m.addressData.data.list.size == 2 }
        row(list.findViewById<XRefresher>(R.id.xRefresher).recyclerView, "海岸城").performClick()
        assertTrue(list.isFinishing)
        assertEquals("广东省深圳市南山区海岸城购物中心  3栋1201", m.tvAddress.text.toString())

        m.rlMy.performClick()
        // rlMy on step 4 returns to step 1. Only the later tap, made on step 1, opens
        // MineActivity.
        assertTrue(m.rlTagOne.visibility == View.VISIBLE && m.llTagFour.visibility == View.GONE && m.rlMessage.visibility == View.VISIBLE)
        // rlAddress with several addresses: the dialog, the current one marked
        m.rlAddress.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<XRefresher>(R.id.refresher).recyclerView
        // A selected ivEditAddress marks the address Main currently uses.
        assertTrue(row(rows, "海岸城").findViewById<View>(R.id.ivEditAddress).isSelected)
        row(rows, "华润城").performClick()
        assertFalse(dialog.isShowing)
        assertTrue(m.address.addressBasic.endsWith("华润城润府"))
        m.rlMy.performClick()
        assertEquals(MineActivity::class.java.name, next(m).component!!.className)
    }

    @Test
    @Config(shadows = [MapSpy::class])
    fun mapFollowsTheAddressAndLocationErrorsAndBackTwiceExits() {
        val m = booker("13800020007").get()
        settle()
        // Clears records from the sign-in and loading, so index 0 is the marker this tap adds.
        MapSpy.cameras.clear(); MapSpy.markers.clear()
        m.rlAddress.performClick()
        val here = LatLng(22.5383, 113.951)
        val camera = MapSpy.cameras.last().cameraUpdateFactoryDelegate.cameraPosition
        // The camera moves to the address's coordinates at zoom 18.
        assertTrue(camera.target == here && camera.zoom == 18f)
        assertTrue(MapSpy.markers[0].position == here && MapSpy.markers[0].title == m.address.addressBasic)
        // Three more markers arrive after the address marker, from a later answer.
        Host.idleUntil { MapSpy.markers.size == 4 }
        assertTrue(MapSpy.markers.drop(1).map { it.position }.containsAll(listOf(LatLng(22.533, 113.946), LatLng(22.519, 113.939), LatLng(22.541, 114.06))))

        // no location permission here: the location client answers error 12
        Host.idleUntil { m.errorCode == 12 }
        // On error 12, the title text changes and rlSettingAddress shows; tapping it starts the
        // system location settings.
        assertEquals(View.VISIBLE, m.rlSettingAddress.visibility)
        assertEquals("请开启定位服务", m.tvTitle.text.toString())
        m.rlSettingAddress.performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(m).action)

        m.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The first back press shows the exit hint in the window and keeps Main open; the second
        // finishes it.
        Host.idleUntil { hasText(m.window.decorView, "再按一次退出程序") }
        assertFalse(m.isFinishing)
        m.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        Host.idleUntil { m.isFinishing }
    }
}
