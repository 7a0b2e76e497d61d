/*
 * Exercises the address screens against the stub server, each test after Host.signIn with a phone
 * no other test uses. Addresses go in through seed(), which posts them straight to the API and
 * asserts code 0; each phone becomes a contact with gender "1", and only the first phone is marked
 * default. Others are entered through AddAddressActivity. saved() reads the server's list back, so
 * screen and server can be compared. open() builds every screen from the intent the app started
 * and records its controller for close(). rows() turns the laid-out RecyclerView children into
 * CustomHolders in adapter order, and most checks read those.
 */
package com.fenvirio.user.jobs

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.xRefresher.XRefresher
import com.fenvirio.user.Api
import com.fenvirio.user.Host
import com.fenvirio.user.R
import com.fenvirio.user.bean.AddressListData
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.activity.address.AddressListActivity
import com.fenvirio.user.ui.activity.address.AddressSelectActivity
import com.fenvirio.user.ui.activity.main.MainActivity
import com.fenvirio.user.ui.activity.me.MineActivity
import com.fenvirio.user.ui.views.XItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * rows() sees only laid-out children, so the screen height sets how many rows the checks reach
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class AddressTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Host.startServer()
        /**
         * Two addressLocation values: in MainActivity's choice dialog, OUT rows show the
         * no-service mark and IN rows don't; IN is also what the place picker saves.
         */
        const val IN = "114.0479,22.5703"
        const val OUT = "116.4,39.9"
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Newest first, so a screen is torn down before the one that opened it; runCatching keeps one
     * failing teardown from stopping the rest.
     */
    @After fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T {
        // The class is looked up from the intent's component name, so one helper builds any screen
        // the app started; the unchecked cast takes the caller's T on trust.
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        opened += c
        return c.get()
    }

    /**
     * It doesn't wait, so the screen must already have been started by the click.
     */
    private fun <T : Activity> next(a: Activity): T = open(shadowOf(a).nextStartedActivity)

    private fun rv(a: Activity, id: Int = R.id.xRefresher) = a.findViewById<XRefresher>(id).recyclerView

    /** Holders of the laid out rows, headers left out. */
    private fun rows(rv: RecyclerView): List<CustomHolder> = (0 until rv.childCount)
        .map { rv.getChildViewHolder(rv.getChildAt(it)) as CustomHolder }.filter { it.itemViewType >= 0 }
        .sortedBy { it.adapterPosition }

    private fun text(h: CustomHolder, id: Int) = h.getView<TextView>(id).text.toString()

    /** An address saved through the API; the first phone is the default contact. */
    private fun seed(basic: String, location: String, vararg phones: String) = assertEquals(0, Host.api(Api.api().addAddress, Param()
        .add("addressBasic", basic).add("addressDetails", "1栋101").add("addressLocation", location)
        .add("constactsInfo", JSON.toJSONString(phones.mapIndexed { i, p ->
            mapOf("id" to "", "addressName" to "", "addressPhone" to p, "gender" to "1", "isDefault" to if (i == 0) "1" else "0") })))
        .getIntValue("code"))

    /**
     * Page 1 with up to 50 items, parsed whole into AddressListData.
     */
    private fun saved(): List<AddressListData.Data.Item> =
        JSON.parseObject(Host.api(Api.api().addressList, Param().add("currentPage", "1").add("pageSize", "50")).toString(),
            AddressListData::class.java).data.list

    private fun openList(): AddressListActivity {
        val mine = open<MineActivity>(Intent(RuntimeEnvironment.getApplication(), MineActivity::class.java))
        // MineActivity's row is waited for, then tapped; next() takes the AddressListActivity it
        // started.
        Host.idleUntil { mine.findViewById<View>(R.id.viMyAddress) != null }
        mine.findViewById<View>(R.id.viMyAddress).performClick()
        return next(mine)
    }


    /** A pull on the list, as the swipe layout reports it. */
    private fun pull(a: Activity) {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it runs the refresh a pull would, with no touch events.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(a.findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun basics(rv: RecyclerView) = rows(rv).map { text(it, R.id.tvAddressBasic) }

    @Test
    fun listPagesSetsTheDefaultDeletesAndOpensEdit() {
        Host.signIn("13800030001")
        val list = openList()
        val rv = rv(list)
        // A new user has no addresses, so the empty view shows noAddress.
        Host.idleUntil { list.findViewById<View>(R.id.llNoData).visibility == View.VISIBLE }
        assertEquals(list.getString(R.string.noAddress), list.findViewById<TextView>(R.id.tvNoData).text.toString())

        for (i in 1..11) seed("梅林一村$i", IN, "13800030001")
        // The seeds reached the server behind the open list, so they show only after a pull.
        pull(list)
        Host.idleUntil { rv.adapter!!.itemCount >= 10 }
        assertEquals(View.GONE, list.findViewById<View>(R.id.llNoData).visibility)
        rv.scrollToPosition(9)  // the end of page one loads page two
        Host.idleUntil { rv.adapter!!.itemCount == 11 }
        rv.scrollToPosition(0)
        Host.idleUntil { rows(rv).firstOrNull()?.adapterPosition == 0 }
        // A row joins addressBasic and addressDetails with two spaces and shows the default
        // contact's phone.
        assertEquals("梅林一村1  1栋101", text(rows(rv)[0], R.id.tvAddressBasic))
        assertEquals("13800030001", text(rows(rv)[0], R.id.tvNamePhone))

        // the title switches edit mode and back
        val title = list.findViewById<TextView>(R.id.tvTitle)
        title.performClick()
        // Edit mode shows llEdit on each row, hides the star and changes the title to complete; a
        // second tap undoes it.
        Host.idleUntil { rows(rv)[0].getView<View>(R.id.llEdit).visibility == View.VISIBLE }
        assertEquals(list.getString(R.string.complete), title.text.toString())
        assertEquals(View.GONE, rows(rv)[0].getView<View>(R.id.ivEditAddress).visibility)
        title.performClick()
        Host.idleUntil { rows(rv)[0].getView<View>(R.id.llEdit).visibility == View.GONE }
        assertEquals(list.getString(R.string.editAddress), title.text.toString())

        // the star makes the tapped address the one default
        assertTrue(rows(rv)[0].getView<View>(R.id.ivEditAddress).isSelected)
        rows(rv)[2].getView<View>(R.id.ivEditAddress).performClick()
        Host.idleUntil { rows(rv)[2].getView<View>(R.id.ivEditAddress).isSelected }
        assertEquals(listOf(2), rows(rv).filter { it.getView<View>(R.id.ivEditAddress).isSelected }.map { it.adapterPosition })
        // The server's one default is now the address shown in the tapped row.
        val chosen = saved().single { it.isDefault }
        assertEquals(text(rows(rv)[2], R.id.tvAddressBasic), "${chosen.addressBasic}  ${chosen.addressDetails}")

        // delete asks first, then removes the tapped row
        title.performClick()
        Host.idleUntil { rows(rv)[1].getView<View>(R.id.llEdit).visibility == View.VISIBLE }
        // before holds the row texts; the wait ends once the laid-out rows, minus one, equal that
        // list without its second entry (List minus drops the first equal element).
        val before = basics(rv)
        rows(rv)[1].getView<View>(R.id.tvRemove).performClick()
        assertEquals(list.getString(R.string.deleteAddress),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCommit).performClick()
        Host.idleUntil { basics(rv).take(before.size - 1) == before - before[1] }
        // Ten remain on screen and on the server, none with the removed text.
        assertEquals(10, rv.adapter!!.itemCount)
        assertEquals(10, saved().size)
        assertTrue(saved().none { "${it.addressBasic}  ${it.addressDetails}" == before[1] })

        // edit opens the add screen with that address
        rows(rv)[1].getView<View>(R.id.tvEdit).performClick()
        // After the delete, the default row that was third is now second, so Edit carries that
        // address's id in addressData.
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(AddAddressActivity::class.java.name, edit.component!!.className)
        assertEquals(chosen.id, edit.getParcelableExtra<AddressListData.Data.Item>("addressData")!!.id)
    }

    @Test
    fun addPicksAPlaceAndSavesItsContacts() {
        Host.signIn("13800030002")
        val list = openList()
        Host.idleUntil { list.findViewById<View>(R.id.llNoData).visibility == View.VISIBLE }
        list.findViewById<View>(R.id.btnAddAddress).performClick()
        val add = next<AddAddressActivity>(list)
        val rv = rv(add)
        // A new address starts with one contact row holding the user's phone, already default.
        Host.idleUntil { rows(rv).size == 1 }
        assertEquals("13800030002", text(rows(rv)[0], R.id.etPhone))
        assertTrue(rows(rv)[0].getView<View>(R.id.ivSelect).isSelected)

        // no place picked yet
        val detail = add.findViewById<EditText>(R.id.etAddressDetail)
        detail.setText("3栋502")
        add.findViewById<View>(R.id.tvTitle).performClick()
        // tvTitle saves; with no place picked, the toast is pleaseInputDetailAddress, the same one
        // shown below for a missing detail.
        assertEquals(add.getString(R.string.pleaseInputDetailAddress), ShadowToast.getTextOfLatestToast())

        // pick a place: the city label, a search, a tapped place
        add.findViewById<View>(R.id.rlSearchAddress).performClick()
        val pick = next<AddressSelectActivity>(add)
        val search = pick.findViewById<XItem>(R.id.xiSearch)
        search.getView<TextView>(R.id.tvTitle).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // ivDelect closes the city dialog before the search is typed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivDelect).performClick()
        search.getView<EditText>(R.id.et).setText("梅林")
        Host.idleUntil { rows(rv(pick)).isNotEmpty() }
        assertEquals(listOf("梅林一村"), rows(rv(pick)).map { text(it, R.id.tvAddressTitle) })
        assertEquals("广东省深圳市福田区梅林路48号", text(rows(rv(pick))[0], R.id.tvAddressDetail))
        // Tapping a place finishes the picker and fills tvAddressBasic on the add screen.
        rows(rv(pick))[0].getView<View>(R.id.llItem).performClick()
        assertTrue(pick.isFinishing)
        Host.idleUntil { add.findViewById<TextView>(R.id.tvAddressBasic).text.isNotEmpty() }
        assertEquals("广东省深圳市福田区梅林一村", add.findViewById<TextView>(R.id.tvAddressBasic).text.toString())

        // no detail
        detail.setText("")
        add.findViewById<View>(R.id.tvTitle).performClick()
        assertEquals(add.getString(R.string.pleaseInputDetailAddress), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        detail.setText("3栋502")

        // contacts: a second row made default (it needs a phone first), a third without a phone
        rows(rv)[0].getView<EditText>(R.id.tvAddressName).setText("王")
        rows(rv)[0].getView<View>(R.id.tvAddUser).performClick()
        Host.idleUntil { rows(rv).size == 2 }
        // After tvAddUser adds a row, the button shows only on the last row.
        assertEquals(View.GONE, rows(rv)[0].getView<View>(R.id.tvAddUser).visibility)
        rows(rv)[1].getView<View>(R.id.ivSelect).performClick()
        assertEquals(add.getString(R.string.pleaseInputPhone), ShadowToast.getTextOfLatestToast())
        // The tap on a row with no phone only toasted; rebinding every row makes the next check
        // read the adapter's data rather than the tapped view.
        rv.adapter!!.notifyDataSetChanged()
        Host.idleUntil { rows(rv).size == 2 }
        assertTrue(rows(rv)[0].getView<View>(R.id.ivSelect).isSelected)
        rows(rv)[1].getView<EditText>(R.id.tvAddressName).setText("李")
        rows(rv)[1].getView<EditText>(R.id.etPhone).setText("13800030099")
        rows(rv)[1].getView<View>(R.id.tvWoman).performClick()
        // Once it has a phone, the second row takes the default from the first; tvWoman selects
        // that gender and deselects tvMan.
        rows(rv)[1].getView<View>(R.id.ivSelect).performClick()
        Host.idleUntil { rows(rv)[1].getView<View>(R.id.ivSelect).isSelected }
        assertFalse(rows(rv)[0].getView<View>(R.id.ivSelect).isSelected)
        assertTrue(rows(rv)[1].getView<View>(R.id.tvWoman).isSelected)
        assertFalse(rows(rv)[1].getView<View>(R.id.tvMan).isSelected)
        rows(rv)[1].getView<View>(R.id.tvAddUser).performClick()
        Host.idleUntil { rows(rv).size == 3 }
        rows(rv)[2].getView<EditText>(R.id.tvAddressName).setText("赵")
        // the tapped row is the one removed
        rows(rv)[0].getView<View>(R.id.ivDelete).performClick()
        Host.idleUntil { rows(rv).size == 2 }
        assertEquals(listOf("李", "赵"), rows(rv).map { text(it, R.id.tvAddressName) })

        add.findViewById<View>(R.id.tvTitle).performClick()
        Host.idleUntil { add.isFinishing }
        Host.idleUntil { rows(rv(list)).size == 1 }  // RefreshAddress reloads the list
        assertEquals("李  13800030099", text(rows(rv(list))[0], R.id.tvNamePhone))
        val a = saved().single()
        assertEquals("广东省深圳市福田区梅林一村", a.addressBasic)
        assertEquals("3栋502", a.addressDetails)
        assertEquals(IN, a.addressLocation)
        // the row without a phone is left out
        assertEquals(listOf(Triple("李", "13800030099", 0)), a.contacts.map { Triple(it.addressName, it.addressPhone, it.gender) })
    }

    @Test
    fun editShowsTheSavedAddressAndUpdatesIt() {
        Host.signIn("13800030003")
        seed("广东省深圳市福田区梅林一村", IN, "13800030003", "13800030097")
        val list = openList()
        Host.idleUntil { rows(rv(list)).size == 1 }
        list.findViewById<View>(R.id.tvTitle).performClick()
        Host.idleUntil { rows(rv(list))[0].getView<View>(R.id.llEdit).visibility == View.VISIBLE }
        rows(rv(list))[0].getView<View>(R.id.tvEdit).performClick()
        val edit = next<AddAddressActivity>(list)
        val rv = rv(edit)
        // The edit screen fills in from the intent's address: place, detail and both seeded
        // contacts, the first default.
        Host.idleUntil { rows(rv).size == 2 }
        assertEquals("广东省深圳市福田区梅林一村", edit.findViewById<TextView>(R.id.tvAddressBasic).text.toString())
        assertEquals("1栋101", edit.findViewById<EditText>(R.id.etAddressDetail).text.toString())
        assertEquals(listOf("13800030003", "13800030097"), rows(rv).map { text(it, R.id.etPhone) })
        assertEquals(listOf(true, false), rows(rv).map { it.getView<View>(R.id.ivSelect).isSelected })

        edit.findViewById<EditText>(R.id.etAddressDetail).setText("2栋202")
        rows(rv)[0].getView<EditText>(R.id.tvAddressName).setText("张")
        // With the second contact removed before saving, the server keeps only the renamed first
        // one.
        rows(rv)[1].getView<View>(R.id.ivDelete).performClick()
        Host.idleUntil { rows(rv).size == 1 }
        edit.findViewById<View>(R.id.tvTitle).performClick()
        Host.idleUntil { edit.isFinishing }
        Host.idleUntil { text(rows(rv(list))[0], R.id.tvAddressBasic).endsWith("2栋202") }
        assertEquals("张  13800030003", text(rows(rv(list))[0], R.id.tvNamePhone))
        val a = saved().single()
        assertEquals("2栋202", a.addressDetails)
        assertEquals(IN, a.addressLocation)
        assertEquals(listOf("张" to "13800030003"), a.contacts.map { it.addressName to it.addressPhone })
    }

    @Test
    fun confirmStepAndChoiceDialogReturnTheChosenAddress() {
        Host.signIn("13800030004")
        seed("北京某小区", OUT, "13800030004")
        seed("深圳甲", IN, "13800030004")
        seed("深圳乙", IN, "13800030004")
        val main = open<MainActivity>(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        // MainActivity loads the addresses itself; all three must be in before its views are used.
        Host.idleUntil { main.addressData.data.list.size == 3 }

        // the list opened from the confirm step (type 1) returns the tapped address
        main.findViewById<View>(R.id.rlTop).performClick()
        val list = next<AddressListActivity>(main)
        Host.idleUntil { rows(rv(list)).size == 3 }
        assertEquals("深圳乙  1栋101", text(rows(rv(list))[1], R.id.tvAddressBasic))
        // The tapped address goes back to MainActivity's tvAddress, and the list closes.
        rows(rv(list))[1].getView<View>(R.id.llItem).performClick()
        assertTrue(list.isFinishing)
        assertEquals("深圳乙  1栋101", main.findViewById<TextView>(R.id.tvAddress).text.toString())

        // the choice dialog lists them, marks the current one, refuses the one outside the area
        main.findViewById<View>(R.id.rlAddress).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val drv = dialog.findViewById<XRefresher>(R.id.refresher).recyclerView
        Host.idleUntil { rows(drv).size == 3 }
        // This is the dialog's order; tvNoService marks only the OUT row, and the star marks the
        // address chosen in the list above.
        assertEquals(listOf("北京某小区  1栋101", "深圳乙  1栋101", "深圳甲  1栋101"), rows(drv).map { text(it, R.id.tvLocationText) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows(drv).map { it.getView<View>(R.id.tvNoService).visibility })
        assertEquals(listOf(false, true, false), rows(drv).map { it.getView<View>(R.id.ivEditAddress).isSelected })
        // Refused means the dialog stays and main.address keeps the earlier choice; an IN row is
        // taken and closes the dialog.
        rows(drv)[0].getView<View>(R.id.llItem).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("深圳乙", main.address.addressBasic)
        rows(drv)[2].getView<View>(R.id.llItem).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("深圳甲", main.address.addressBasic)

        // "add" opens the add screen
        main.findViewById<View>(R.id.rlAddress).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAddAddress).performClick()
        assertEquals(AddAddressActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
