/*
 * Builds the profile screen as a list that holds only the header_mine header, which shows the
 * saved phone number and offers shortcuts to campaigns, addresses, coupons and the order lists.
 * The adapter is kept as a field so that event-bus messages can reach it. A
 * RefreshSafeSettingPhone event rebinds the header so the phone text is read again. A
 * RefreshFinishMinePage event closes the screen. The toolbar menu opens settings.
 */
package com.fenvirio.user.ui.activity.me

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.address.AddressListActivity
import com.fenvirio.user.ui.activity.order.OrderListActivity
import com.fenvirio.user.ui.activity.setting.SettingActivity
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.xRefresher.XRefresher

class MineActivity:BaseActivity() {

    /**
     * Stays null until initOnCreate assigns it; onEvent dereferences it with !!, so it relies on
     * initOnCreate having run first.
     */
    private var adapter: XAdapter<String>? = null

    override fun setActivityLayout(): Int  = R.layout.activity_mine

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))

        // Click listeners are attached once, in creatingHeader, while bindingHeader runs again on
        // every rebind; that split keeps listeners from being re-set on each notifyDataSetChanged.
        adapter = object :XAdapter<String>(getThis()){
            override fun creatingHeader(holder: CustomHolder?, headerKey: Int) {
                super.creatingHeader(holder, headerKey)

                holder!!
                        .setClick(R.id.viCampaign,View.OnClickListener {
                            NewCampaignActivity.startThis(getThis()!!)
                        })
                        .setClick(R.id.viMyAddress,View.OnClickListener {
                            AddressListActivity.startThis(getThis(),0)
                        })
                        .setClick(R.id.viGetFriend,View.OnClickListener {
                        })
                        // 我的优惠券
                        .setClick(R.id.viCoupon,View.OnClickListener {
                            CouponReceiveActivity.startThis(getThis()!!)
                        })
                        .setClick(R.id.viWaitForPay,View.OnClickListener {
                            // The four order shortcuts open the same OrderListActivity and differ
                            // only in the second argument: 2 for viWaitForPay, 0 for
                            // viServiceWait, 1 for viServiceAlready and 3 for viAllOrder.
                            OrderListActivity.startThis(getThis()!!,2)
                        })
                        .setClick(R.id.viServiceWait,View.OnClickListener {
                            OrderListActivity.startThis(getThis()!!,0)

                        })
                        .setClick(R.id.viServiceAlready,View.OnClickListener {
                            OrderListActivity.startThis(getThis()!!,1)
                        })
                        .setClick(R.id.viAllOrder,View.OnClickListener {
                            OrderListActivity.startThis(getThis()!!, 3)
                        })

            }

            override fun bindingHeader(holder: CustomHolder?, headerKey: Int) {
                super.bindingHeader(holder, headerKey)
                holder.run {
                    // The phone is read from SP on every bind rather than cached, so a rebind
                    // after the number changes shows the new value.
                    this!!.setText(R.id.tvPhone,SP.getPhone())
                }
            }
        }

        // The header is registered before the adapter goes to the refresher; no data items are
        // ever added here, so this header is the whole page body.
        adapter!!.addHeader(R.layout.header_mine)
        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(),adapter)
        // Pull-to-refresh is switched off, so the header updates only through the
        // RefreshSafeSettingPhone event.
        findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout.isEnabled = false

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_setting,menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Only menuSetting is handled here; every item, including the up arrow, still falls
            // through to super.
            R.id.menuSetting -> SettingActivity.startThis(getThis()!!)
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(MineActivity::class.java)
        }
    }

    /**
     * Returning true makes BaseActivity deliver MsgEvent messages to onEvent.
     */
    override fun useEventBus(): Boolean = true

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // A null event throws on the !!; event names other than the two below are ignored.
        when(event!!.eventName){
            "RefreshSafeSettingPhone" -> {
                adapter!!.notifyDataSetChanged()
            }

            "RefreshFinishMinePage" -> finish()
        }
    }
}
