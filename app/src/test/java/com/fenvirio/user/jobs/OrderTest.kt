/*
 * Follows orders from booking through closing, paying, rescheduling and rating, against a server
 * started once for the class. book drives address entry, optional coupon redemption and
 * MainActivity's booking steps. started drains the app's queue of started intents up to a wanted
 * screen, and next builds that screen from the intent, so screens open in the order the app starts
 * them. Orders move between states when the stub.clockOffsetMs property shifts the server's clock,
 * and stub.refuse makes the server refuse one path. The @After hook clears both properties;
 * activities here are built directly and are not tracked by Ui.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.drarerex.xylibrary.adapter.XAdapter
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.bean.DateListData
import com.fenvirio.user.bean.GetCouponsData
import com.fenvirio.user.bean.OrderListData
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.activity.me.CouponReceiveActivity
import com.fenvirio.user.ui.activity.me.MineActivity
import com.fenvirio.user.ui.activity.order.OrderCloseActivity
import com.fenvirio.user.ui.activity.order.OrderDetailActivity
import com.fenvirio.user.ui.activity.order.OrderListActivity
import com.fenvirio.user.ui.activity.order.OrderRepeatPayActivity
import com.fenvirio.user.ui.views.FlowTagLayout
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.wxapi.WXPayEntryActivity
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.amap.api.maps.model.LatLng
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class OrderTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
    }

    /**
     * Clearing both properties after each test keeps a shifted clock or a refused path from
     * leaking into the next test.
     */
    @After fun clock() { System.clearProperty("stub.clockOffsetMs"); System.clearProperty("stub.refuse") }

    /** Moves the server's clock to one minute past [ms]. */
    private fun serverTime(ms: Long) = System.setProperty("stub.clockOffsetMs", (ms - System.currentTimeMillis() + 60000).toString())

    /**
     * Signs [phone] in, gives it an address (and with [paid] the 160 coupon, which pays a 4-hour clean in full),
     * then books through MainActivity's steps: a 4-hour clean on the first free half-day, or with [twoDays] an
     * 8-hour clean from the first free afternoon. Paying by WeChat leaves the order unpaid here.
     */
    private fun book(phone: String, paid: Boolean = false, twoDays: Boolean = false, signedIn: Boolean = false): MainActivity {
        // With signedIn, the account from an earlier book call is reused, so a second order can be
        // placed for the same user.
        if (!signedIn) Host.signIn(phone)
        val add = Robolectric.buildActivity(AddAddressActivity::class.java).setup().get()
        // The posted backSelectAddress event carries the picked place; the screen shows it in
        // tvAddressBasic before the detail line is typed.
        add.postEvent("backSelectAddress", PoiItem("华润城润府", "深南大道9668号", "广东省", "深圳市", "南山区", LatLonPoint(22.5383, 113.951)))
        Host.idleUntil { text(add.v(android.R.id.content), R.id.tvAddressBasic).isNotEmpty() }
        add.findViewById<EditText>(R.id.etAddressDetail).setText("3栋1201")
        // The title tap saves the address; waiting for the screen to finish keeps MainActivity
        // from opening before the address screen is done.
        add.v(R.id.tvTitle).performClick()
        Host.idleUntil { add.isFinishing }
        if (paid) {
            val c = Robolectric.buildActivity(CouponReceiveActivity::class.java).setup().get()
            c.findViewById<EditText>(R.id.etRedeemCode).setText("CLEAN160")
            c.v(R.id.tvRedeemCode).performClick()
            Host.idleUntil { ShadowToast.getTextOfLatestToast() == c.getString(R.string.couponReceiveSuccess) }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Booking needs both a saved address (a non-zero id) and the service tags before btnEnjoy
        // is pressed.
        Host.idleUntil { main.address.id != 0 && main.findViewById<FlowTagLayout>(R.id.flowTag).childCount > 0 }
        main.v(R.id.btnEnjoy).performClick()
        // (the user's one coupon is held by an unpaid order of theirs)
        Host.idleUntil { main.orderStartTime.month.isNotEmpty() && (signedIn || coupon(main).userCouponsId != 0) }
        if (twoDays) {
            main.v(R.id.viTypeTwo).performClick()
            // Switching to the two-day type clears the chosen start month and brings a coupon
            // answer deducting 280.0; waiting for both marks the switch as done.
            Host.idleUntil { main.orderStartTime.month.isEmpty() && coupon(main).deductionMoney == 280.0 }
            main.v(R.id.tvNextStep).performClick()
            // Picks the first day whose status and afternoonStatus are both 0, then chooses
            // afternoon in the half-day dialog, so the 8-hour clean starts that afternoon.
            cell(refresher(main).recyclerView) { it.afternoonStatus == 0 && it.status == 0 }.findViewById<View>(R.id.llItem).performClick()
            ShadowDialog.getLatestDialog().v(R.id.llAfternoon).performClick()
        } else {
            main.v(R.id.tvNextStep).performClick()
            // Accepts the date step's first offer unchanged.
            main.v(R.id.tvDateNextStep).performClick()
        }
        main.v(R.id.tvCommitPay).performClick()
        // Only the unpaid case waits for the noWeChat toast; a paid booking returns right after
        // the commit tap.
        if (!paid) Host.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.noWeChat) }
        return main
    }

    /** The coupon answer, which no view shows before step four (every new user holds a coupon). */
    private fun coupon(main: MainActivity) =
        (MainActivity::class.java.getDeclaredField("couponsData").apply { isAccessible = true }.get(main) as GetCouponsData).data

    /** The laid-out cell of the first date-grid day that matches. */
    private fun cell(rv: RecyclerView, match: (DateListData.Data.Item) -> Boolean): View {
        // The grid counts as loaded once any day has a morning time; before that, indexOfFirst
        // would search an empty list.
        Host.idleUntil { data<DateListData.Data.Item>(rv).any { it.morningTime.isNotEmpty() } }
        // With no matching day, i is -1 and no view holder appears for it.
        val i = data<DateListData.Data.Item>(rv).indexOfFirst(match)
        // Scrolling first lays out the matching day, since only laid-out positions have a view
        // holder.
        rv.scrollToPosition(i)
        Host.idleUntil { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Casts the adapter to XAdapter of the wanted item type without a check; a wrong type fails
     * only when an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> data(rv: RecyclerView) = (rv.adapter as XAdapter<T>).dataList

    /** The next start of [cls] (Robolectric keeps one queue of started activities for the whole app). */
    private fun started(cls: Class<*>): Intent {
        var intent: Intent? = null
        // Pops intents until one names cls, discarding any earlier starts of other screens;
        // idleUntil retries this, so a start that comes later is still found.
        Host.idleUntil { intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
        return intent!!
    }

    /**
     * Consumes the matching start through started, so the same intent cannot open a second screen.
     */
    private fun <T : Activity> next(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    /** Opens the order list behind a Mine entry once its first page has come. */
    private fun list(mine: Activity, entry: Int): OrderListActivity {
        mine.findViewById<View>(entry).performClick()
        // The list is returned only after its first refresh stops, so rows and data hold the
        // server's first page.
        return next(OrderListActivity::class.java).also { l -> Host.idleUntil { !refresher(l).swipeRefreshLayout.isRefreshing } }
    }

    private fun refresher(a: Activity) = a.findViewById<XRefresher>(R.id.xRefresher)

    /**
     * Laid-out row views in child order; unlike Ui.rows nothing is filtered or sorted, and tests
     * use single() when one order is expected.
     */
    private fun rows(l: OrderListActivity) = (0 until refresher(l).recyclerView.childCount).map { refresher(l).recyclerView.getChildAt(it) }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Short findViewById helpers for activities, views and dialogs, each returning a plain View.
     */
    private fun Activity.v(id: Int): View = findViewById(id)

    private fun View.v(id: Int): View = findViewById(id)

    private fun android.app.Dialog.v(id: Int): View = findViewById(id)

    private fun mine(main: MainActivity): MineActivity {
        // Past step one the same button first leads back home.
        if (main.v(R.id.rlMessage).visibility != View.VISIBLE) main.v(R.id.rlMy).performClick()
        main.v(R.id.rlMy).performClick()
        return next(MineActivity::class.java)
    }

    @Test
    fun listsShowEachOrderByStateAndTimeAndOpenItsScreen() {
        // An unpaid two-day order gives one row in the pay list, with two service lines.
        val main = book("13800040001", twoDays = true)
        val mine = mine(main)
        val toPay = list(mine, R.id.viWaitForPay)
        assertEquals(toPay.getString(R.string.waitForPayOrder), toPay.findViewById<Toolbar>(R.id.toolbar).title)
        val item = data<OrderListData.Data.Item>(refresher(toPay).recyclerView).single()
        val row = rows(toPay).single()
        assertEquals(toPay.getString(R.string.waitForPay), text(row, R.id.tvServiceState))
        // The unpaid state marks tvServiceState as selected, as the closed state does further
        // down.
        assertTrue(row.v(R.id.tvServiceState).isSelected)
        // An 8-hour clean from an afternoon: the afternoon of its first day and the morning of the next.
        assertEquals(DateUtils().patternDateOne(item.orderStartTime), text(row, R.id.tvServiceDateOne))
        assertEquals(toPay.getString(R.string.afternoon), text(row, R.id.tvServiceTimeOne))
        assertEquals(View.VISIBLE, row.v(R.id.llServiceTwo).visibility)
        assertEquals(DateUtils().patternDateOne(item.orderEndTime), text(row, R.id.tvServiceDateTwo))
        assertEquals(toPay.getString(R.string.morning), text(row, R.id.tvServiceTimeTwo))
        // Empties the start queue, so the peek after tapping the row proves that the tap started
        // nothing.
        while (shadowOf(toPay).nextStartedActivity != null) continue
        row.v(R.id.llItem).performClick()
        assertNull(shadowOf(toPay).peekNextStartedActivity())
        row.v(R.id.tvPay).performClick()
        val pay = started(OrderRepeatPayActivity::class.java)
        assertEquals(item.orderId, pay.getStringExtra("orderId"))
        // The pay button sends payType 1; the 0 default makes a missing extra fail.
        assertEquals(1, pay.getIntExtra("payType", 0))

        val waiting = list(mine, R.id.viServiceWait)
        assertEquals(waiting.getString(R.string.serviceWaitOrder), waiting.findViewById<Toolbar>(R.id.toolbar).title)
        // With no order waiting for service, the list shows its no-data block and text.
        assertEquals(View.VISIBLE, waiting.v(R.id.llNoData).visibility)
        assertEquals(waiting.getString(R.string.noOrderData), text(waiting.v(android.R.id.content), R.id.tvNoData))

        // Unpaid when its time comes, the order closes; the list shows it closed and without "pay".
        val all = list(mine, R.id.viAllOrder)
        assertEquals(all.getString(R.string.allOrder), all.findViewById<Toolbar>(R.id.toolbar).title)
        serverTime(item.orderStartTime)
        // The RefreshOrderList event makes the open list fetch again after the clock has moved
        // past the start.
        all.postEvent("RefreshOrderList")
        Host.idleUntil { !refresher(all).swipeRefreshLayout.isRefreshing }
        assertEquals(all.getString(R.string.orderClose), text(rows(all).single(), R.id.tvServiceState))
        assertEquals(View.GONE, rows(all).single().v(R.id.tvPay).visibility)
    }

    @Test
    @Config(shadows = [MapSpy::class, MapViewSpy::class])
    fun detailShowsThePaidOrderInItsPanelAndCopiesItsId() {
        val main = book("13800040002", paid = true)
        val ctl = Robolectric.buildActivity(OrderDetailActivity::class.java, started(OrderDetailActivity::class.java)).setup()
        val d = ctl.get()
        // Markers from setup are cleared, so the waits below only see markers added after the
        // detail loads.
        MapSpy.markers.clear()
        Host.idleUntil { d.orderDetail.data.detail.orderId.isNotEmpty() }
        val o = d.orderDetail.data.detail
        // the map centres on the address a second on, and keeps the worker's marker
        val at = { s: String -> s.split(",").let { LatLng(it[1].toDouble(), it[0].toDouble()) } }
        Host.idleUntil { MapSpy.markers.any { it.position == at(o.addressLocation) } }
        assertTrue(MapSpy.markers.any { it.position == at(o.orderAddressLocation) })
        assertTrue(d.tvName.text.isNotEmpty())
        assertEquals(DateUtils().patternDateOne(o.orderStartTime), d.tvDate.text.toString())
        // The half-day label follows the start hour: before 12 is morning, and 12 or later is
        // afternoon.
        assertEquals(d.getString(if (DateUtils().timeHour(o.orderStartTime) < 12) R.string.morning else R.string.afternoon), d.tvTime.text.toString())
        // Province, city, district and place name are joined without spaces, then a space and the
        // typed detail.
        assertEquals("广东省深圳市南山区华润城润府 3栋1201", d.tvAddress.text.toString())
        assertEquals("¥160.0", d.tvAllPrice.text.toString())
        // The redeemed coupon covers the whole 160.0, so the amount left to pay is 0.0.
        assertEquals("¥0.0", d.tvPrice.text.toString())
        assertEquals(d.getString(R.string.orderId) + o.orderId, d.tvOrderNumber.text.toString())
        assertEquals(View.VISIBLE, d.llChangeOrder.visibility)

        // tvCopy puts the bare order id as the first clip item.
        d.tvCopy.performClick()
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(o.orderId, clip.getItemAt(0).text.toString())

        d.mLayout.panelState = PanelState.EXPANDED
        // Each wait calls computeScroll, so the panel's slide is stepped before its state is read.
        Host.idleUntil { d.mLayout.computeScroll(); d.mLayout.panelState == PanelState.EXPANDED }
        // With the panel expanded, the first return collapses it and leaves the screen open; only
        // a second return finishes it.
        d.rlReturn.performClick()
        Host.idleUntil { d.mLayout.computeScroll(); d.mLayout.panelState == PanelState.COLLAPSED }
        assertTrue(!d.isFinishing)
        d.rlReturn.performClick()
        assertTrue(d.isFinishing)
        // Destroying the controller must raise the destroyed count by exactly one.
        val destroyed = MapViewSpy.destroyed
        ctl.destroy()
        assertEquals(destroyed + 1, MapViewSpy.destroyed)
    }

    @Test
    fun aRowReusedForAShortOrderShowsOneDay() {
        // Books a two-day order first, so the pay list's only row is laid out with its second
        // service line visible.
        val main = book("13800040007", twoDays = true)
        val toPay = list(mine(main), R.id.viWaitForPay)
        assertEquals(View.VISIBLE, rows(toPay).single().v(R.id.llServiceTwo).visibility)
        // A second, 4-hour order for the same signed-in user; after the refresh the list holds
        // both orders.
        book("13800040007", signedIn = true)
        toPay.postEvent("RefreshOrderList")
        Host.idleUntil { rows(toPay).size == 2 }
        // The short order lasts at most 4 * 3600000 ms, that is 14,400,000 ms or four hours; its
        // row must hide the second line.
        val short = data<OrderListData.Data.Item>(refresher(toPay).recyclerView).indexOfFirst { it.orderEndTime - it.orderStartTime <= 4 * 3600000 }
        assertEquals(View.GONE, refresher(toPay).recyclerView.findViewHolderForAdapterPosition(short)!!.itemView.v(R.id.llServiceTwo).visibility)
    }

    @Test
    fun cancelClosesTheOrderInTheLists() {
        val main = book("13800040003", paid = true)
        val all = list(mine(main), R.id.viAllOrder)
        // A coupon-paid order starts in the waiting-for-service state.
        assertEquals(main.getString(R.string.serviceWait), text(rows(all).single(), R.id.tvServiceState))
        rows(all).single().v(R.id.llItem).performClick()
        val d = next(OrderDetailActivity::class.java)
        Host.idleUntil { d.orderDetail.data.detail.orderId.isNotEmpty() }
        d.tvCancelOrder.performClick()
        ShadowDialog.getLatestDialog().v(R.id.tvConfirmCancel).performClick()
        // The wait covers both the detail closing and the still-open all-orders list finishing any
        // refresh.
        Host.idleUntil { d.isFinishing && !refresher(all).swipeRefreshLayout.isRefreshing }
        val row = rows(all).single()
        assertEquals(all.getString(R.string.orderClose), text(row, R.id.tvServiceState))
        assertTrue(row.v(R.id.tvServiceState).isSelected)
        row.v(R.id.llItem).performClick()
        // A closed order opens OrderCloseActivity, not the detail screen.
        val closed = next(OrderCloseActivity::class.java)
        Host.idleUntil { closed.orderDetail.data.detail.orderId.isNotEmpty() && refresher(closed).recyclerView.childCount > 0 }
        assertEquals(closed.getString(R.string.serviceCloseDetail), closed.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(closed.getString(R.string.cancelOrderPrompt), text(closed.v(android.R.id.content), R.id.tvOrderReason))
        // A cancelled order shows no comment block.
        assertEquals(View.GONE, closed.v(R.id.llComment).visibility)
    }

    @Test
    fun changeTimeMovesTheOrderToThePickedHalfDay() {
        book("13800040004", paid = true)
        val d = next(OrderDetailActivity::class.java)
        Host.idleUntil { d.orderDetail.data.detail.orderId.isNotEmpty() }
        // Formats milliseconds as yyyy-MM-dd HH:mm:ss, the form d.orderStartTime is compared in
        // below; its first 10 characters are the date.
        val day = { ms: Long -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms) }
        val before = day(d.orderDetail.data.detail.orderStartTime).substring(0, 10)
        d.tvChangeTime.performClick()
        assertEquals(View.VISIBLE, d.rlTagThree.visibility)
        // month > before compares strings, which orders days correctly for zero-padded yyyy-MM-dd
        // values, so the picked day is a free afternoon after the booked date.
        cell(d.xRefresher.recyclerView) { it.status == 0 && it.afternoonStatus == 0 && it.month > before }.findViewById<View>(R.id.llItem).performClick()
        ShadowDialog.getLatestDialog().v(R.id.llAfternoon).performClick()
        // Choosing afternoon sets the pending start to 14:00:00 on that day.
        assertTrue(d.orderStartTime.endsWith(" 14:00:00"))
        d.tvDateNextStep.performClick()
        // The change is done once the reloaded order's start, formatted the same way, equals the
        // picked time.
        Host.idleUntil { day(d.orderDetail.data.detail.orderStartTime) == d.orderStartTime }
        assertEquals(d.getString(R.string.changeTimeSuccess), ShadowToast.getTextOfLatestToast())
        // The date-picking block is hidden again after a successful change.
        assertEquals(View.GONE, d.rlTagThree.visibility)
        assertEquals(DateUtils().patternDateOne(d.orderDetail.data.detail.orderStartTime), d.tvDate.text.toString())
        assertEquals(d.getString(R.string.afternoon), d.tvTime.text.toString())
    }

    @Test
    @Config(shadows = [MapViewSpy::class])
    fun payAgainAnswersUnpaidAndAPaidWeChatResultOpensTheDetail() {
        val main = book("13800040005")
        val toPay = list(mine(main), R.id.viWaitForPay)
        rows(toPay).single().v(R.id.tvPay).performClick()
        val ctl = Robolectric.buildActivity(OrderRepeatPayActivity::class.java, started(OrderRepeatPayActivity::class.java)).setup()
        val pay = ctl.get()
        Host.idleUntil { pay.orderDetail.data.detail.orderId.isNotEmpty() }
        assertEquals("140.0元", text(pay.v(android.R.id.content), R.id.tvPrice))
        // WeChat is the method selected when the repeat-pay screen opens.
        assertTrue(pay.v(R.id.ivWechatPay).isSelected)
        // Counting toasts catches a new toast even when its text equals an earlier one's.
        val toasts = ShadowToast.shownToastCount()
        pay.v(R.id.tvCommitPay).performClick()
        Host.idleUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals(pay.getString(R.string.noWeChat), ShadowToast.getTextOfLatestToast())
        // Alipay: repeatPay's answer marks the pay page (then PayTask answers unpaid here).
        BaseUtils.isPagePay = 0
        pay.v(R.id.rlAliPay).performClick()
        assertTrue(pay.v(R.id.ivAliPay).isSelected)
        pay.v(R.id.tvCommitPay).performClick()
        Host.idleUntil { BaseUtils.isPagePay == 2 }

        // WeChat's answer that the payment went through (only this test says so).
        val b = Bundle()
        // A pay response with errCode 0 is written into a bundle and sent to WXPayEntryActivity
        // through the SDK's message sender.
        PayResp().apply { errCode = 0 }.toBundle(b)
        b.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val app = RuntimeEnvironment.getApplication()
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = WXPayEntryActivity::class.java.name; bundle = b; content = "weixin://sendresp"
        })
        // The pay screen is paused while the entry activity opens and resumed after it finishes;
        // the checks below follow that resume.
        ctl.pause()
        val wx = next(WXPayEntryActivity::class.java)
        assertTrue(wx.isFinishing)
        ctl.resume()
        // The pay list that is still open is refreshing, and the detail opened carries the paid
        // order's id.
        assertTrue(refresher(toPay).swipeRefreshLayout.isRefreshing)
        assertEquals(pay.orderId, next(OrderDetailActivity::class.java).intent.getStringExtra("orderId"))
        assertTrue(pay.isFinishing)
        val destroyed = MapViewSpy.destroyed
        ctl.pause().stop().destroy()
        assertEquals(destroyed + 1, MapViewSpy.destroyed)
    }

    @Test
    fun servedOrderTakesARatingWithTagsAnAdditionalCommentAndAComplaint() {
        val main = book("13800040006", paid = true)
        val d = next(OrderDetailActivity::class.java)
        Host.idleUntil { d.orderDetail.data.detail.orderId.isNotEmpty() }
        val mine = mine(main)
        // One minute past the start, the order is in service; one minute past the end, it is
        // served.
        serverTime(d.orderDetail.data.detail.orderStartTime)
        val waiting = list(mine, R.id.viServiceWait)
        assertEquals(main.getString(R.string.beingInservice), text(rows(waiting).single(), R.id.tvServiceState))
        serverTime(d.orderDetail.data.detail.orderEndTime)
        val served = list(mine, R.id.viServiceAlready)
        assertEquals(served.getString(R.string.serviceAlreadyOrder), served.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(main.getString(R.string.serviceAlready), text(rows(served).single(), R.id.tvServiceState))
        // with the tag list refused, the rating still changes (with no tags)
        System.setProperty("stub.refuse", "/user/api/v1/comment/sysCommentList")
        rows(served).single().v(R.id.llItem).performClick()
        val failed = next(OrderCloseActivity::class.java)
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "服务繁忙，请稍后再试" }
        System.clearProperty("stub.refuse")
        // Rating this screen after the refusal still works, but no tags appear.
        failed.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        assertEquals(0, failed.findViewById<FlowTagLayout>(R.id.flowTag).childCount)
        rows(served).single().v(R.id.llItem).performClick()
        val c = next(OrderCloseActivity::class.java)
        val tags = { c.findViewById<FlowTagLayout>(R.id.flowTag) }
        // A fresh screen loads five tags before any rating; a rating of 4 narrows them to three.
        Host.idleUntil { c.orderDetail.data.detail.orderId.isNotEmpty() && tags().childCount == 5 }
        assertEquals(c.getString(R.string.serviceAlreadyDetail), c.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(c.getString(R.string.serviceOver), text(c.v(android.R.id.content), R.id.tvOrderReason))
        c.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        Host.idleUntil { tags().childCount == 3 }
        (tags().getChildAt(0) as TextView).performClick()
        c.v(R.id.btnComment).performClick()
        // A non-zero commentId marks the rating as saved, with the score as given.
        Host.idleUntil { c.orderDetail.data.evaluation.commentId != 0 }
        assertEquals(c.getString(R.string.commentSuccess), ShadowToast.getTextOfLatestToast())
        assertEquals(4, c.orderDetail.data.evaluation.score)
        val shown = c.findViewById<FlowTagLayout>(R.id.flowTagNoTouch)
        // Only the picked tag is shown in the read-only tag layout.
        assertEquals(listOf("干净整洁"), (0 until shown.childCount).map { (shown.getChildAt(it) as TextView).text.toString() })
        assertEquals(c.getString(R.string.additionalEvaluation), text(c.v(android.R.id.content), R.id.btnComment))

        c.v(R.id.btnComment).performClick()
        val more = ShadowDialog.getLatestDialog()
        // Confirming an empty additional comment only shows a toast.
        more.v(R.id.tvDetermine).performClick()
        assertEquals(c.getString(R.string.pleaseInputComment), ShadowToast.getTextOfLatestToast())
        more.findViewById<EditText>(R.id.etComment).setText("阿姨很细心")
        more.v(R.id.tvDetermine).performClick()
        Host.idleUntil { c.orderDetail.data.evaluation.content.isNotEmpty() }
        assertEquals("阿姨很细心", text(c.v(android.R.id.content), R.id.tvComment))
        // Once the addition is saved, the comment button is hidden, so only one addition can be
        // made.
        assertEquals(View.GONE, c.v(R.id.btnComment).visibility)

        c.v(R.id.complain).performClick()
        val complain = ShadowDialog.getLatestDialog()
        // The complaint phone starts as the signed-in number; tvCancel submits here, refusing a
        // 7-digit number with a toast and accepting an 11-digit one.
        assertEquals("13800040006", complain.findViewById<EditText>(R.id.etPhone).text.toString())
        complain.findViewById<EditText>(R.id.etPhone).setText("1380004")
        complain.v(R.id.tvCancel).performClick()
        assertEquals(c.getString(R.string.tipsInputPhone), ShadowToast.getTextOfLatestToast())
        complain.findViewById<EditText>(R.id.etPhone).setText("13800040066")
        complain.v(R.id.tvCancel).performClick()
        // Success opens a new dialog, distinct from the complaint one, that has a close button.
        Host.idleUntil { ShadowDialog.getLatestDialog() !== complain && ShadowDialog.getLatestDialog().isShowing }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivClose) != null)
    }
}
