/*
 * Shows the user's saved addresses in a paged, pull-to-refresh list where an address can be marked
 * default, deleted, edited or, when the screen is opened with type 1, picked for an order.
 * initOnCreate builds an adapter whose row clicks call setDefaultAddress and deleteAddress. It
 * wires that adapter to an XRefresher that fetches pages from the address-list endpoint, then
 * starts the first load. Both requests change the adapter's list in place and redraw it on
 * success, or show the server's message on error. The shared isEdit flag, toggled by tapping the
 * title, switches every row between the default marker and the edit/remove controls, and a
 * "RefreshAddress" event reloads the list from page one.
 */
package com.fenvirio.user.ui.activity.address

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.AddressListData
import com.fenvirio.user.bean.AddressListData.Data
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.dialogs.CommitDialog
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.interfaces.Interfaces
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher
import okhttp3.Call
import okhttp3.Response

class AddressListActivity : BaseActivity() {
    /**
     * Read by bindingHolder for every row, so flipping it and redrawing the whole adapter switches
     * all rows at once; rows keep no mode of their own.
     */
    var isEdit = false
    private var adapter: XAdapter<Data.Item>? = null
    /**
     * True once any non-empty page has arrived since the last first-page request; setListData uses
     * it to decide whether an empty page shows the placeholder.
     */
    private var hasData = false
    override fun setActivityLayout(): Int {
        return R.layout.activity_address
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))
        // Captured by the click lambdas below: 1 makes a row tap return that address and close the
        // screen, while the default 0 leaves row taps without effect.
        val type = intent.getIntExtra("type", 0)
        // Starts on the editAddress label to match isEdit being false; setListener swaps it with
        // the complete label.
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.editAddress)
        adapter = object : XAdapter<Data.Item>(getThis()) {

            @SuppressLint("SetTextI18n")
            override fun bindingHolder(
                holder: CustomHolder?,
                mDatas: List<Data.Item>?,
                position: Int
            ) {
                super.bindingHolder(holder, mDatas, position)
                val item = mDatas!![position]
                // If several contacts are flagged default, the last one wins; if none is,
                // tvNamePhone stays empty.
                holder!!.setText(R.id.tvNamePhone, "")
                for (contact in item.contacts) {
                    if (contact.isDefault) {
                        holder!!.setText(R.id.tvNamePhone, if (contact.addressName!!.isNotEmpty()) {
                            contact.addressName + "  " + contact.addressPhone
                        } else {
                            contact.addressPhone
                        })
                    }
                }
                // In edit mode llEdit shows and ivEditAddress hides, otherwise the reverse; the
                // icon's selected state follows the address's own isDefault, not the contact flag
                // used above.
                holder!!.setText(
                    R.id.tvAddressBasic,
                    item.addressBasic + "  " + item.addressDetails
                )
                    .setVisibility(R.id.llEdit, if (isEdit) View.VISIBLE else View.GONE)
                    .setVisibility(R.id.ivEditAddress, if (isEdit) View.GONE else View.VISIBLE)
                    .setSelected(R.id.ivEditAddress, item.isDefault!!)
            }

            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                // Handlers are attached once per holder, so each one calls getCurrentItem(holder)
                // at click time to act on whatever row the recycled holder currently shows.
                holder!!.setClick(R.id.ivEditAddress)
                { _
                    ->
                    if (!getCurrentItem(holder).isDefault) {
                        setDefaultAddress(getCurrentItem(holder))
                    }
                }.setClick(R.id.llItem)
                { _
                    ->
                    if (type == 1) {
                        // The chosen item travels with the "RefreshOrderConfirm" event, which is
                        // posted before the screen finishes.
                        postEvent("RefreshOrderConfirm", getCurrentItem(holder))
                        finish()
                    }
                }
                    .setClick(R.id.tvRemove)
                    { _
                        ->
                        CommitDialog(
                            getThis(),
                            CommitDialog.Options().setMessage(getString(R.string.deleteAddress)),
                            Interfaces.CB<Boolean> { isYes ->
                                if (isYes) {
                                    // The row is looked up again when the delete request returns,
                                    // so the deleted address leaves the list even if rows moved.
                                    deleteAddress(getCurrentItem(holder))
                                }
                            }
                        ).show()
                    }
                    .setClick(R.id.tvEdit)
                    { _
                        ->
                        AddAddressActivity.startThis(getThis(), getCurrentItem(holder))
                    }
            }

            override fun getViewTypeUnitForLayout(s: Data.Item?): ViewTypeUnit {
                return ViewTypeUnit(0, R.layout.item_address_list)
            }
        }

        // setLoadMore turns on paging; the RefreshRequest supplies the URL for each page request
        // and turns each response into rows.
        findViewById<XRefresher>(R.id.xRefresher)
            .setup<Any, Data.Item, XAdapter<Data.Item>>(
                getThis(), adapter
            ).setLoadMore()
            .setRefreshRequest(object : RefreshRequest<Data.Item>() {
                override fun setRequestParamsReturnUrl(params: Param?): String {
                    // A first-page load starts over, so an empty answer shows the placeholder again.
                    if (params!!["currentPage"] == "1") hasData = false
                    return Api.api().addressList
                }

                override fun setListData(json: JSONObject?): List<Data.Item> {
                    // The whole response is parsed into AddressListData, and the rows returned to
                    // the refresher come from data.data.list.
                    val data = JSON.parseObject<AddressListData>(
                        json.toString(),
                        AddressListData::class.java
                    )
                    // The empty placeholder shows when the first page is empty, not for an empty
                    // load-more page after data.
                    findViewById<LinearLayout>(R.id.llNoData).visibility =
                        if (data.data.list.isEmpty() && !hasData) View.VISIBLE else {
                            // Example: page 1 with three items hides the placeholder and sets this
                            // flag, so an empty page 2 keeps it hidden; a later refresh of an
                            // empty list resets the flag first and shows it again.
                            hasData = true
                            View.GONE
                        }
                    findViewById<TextView>(R.id.tvNoData).text = getString(R.string.noAddress)
                    return data.data.list
                }
            })
        // The first load runs only after setup, so the adapter and request callbacks are already
        // in place.
        findViewById<XRefresher>(R.id.xRefresher).refresh()
        setListener()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            // The text is chosen from the old isEdit value before it flips, so entering edit mode
            // shows the complete label and leaving it shows editAddress again.
            findViewById<TextView>(R.id.tvTitle).text =
                if (isEdit) getString(R.string.editAddress) else getString(R.string.complete)
            isEdit = !isEdit
            adapter!!.notifyDataSetChanged()
        }

        findViewById<Button>(R.id.btnAddAddress).setOnClickListener {
            // A null item is passed here, where row edits pass the row's address.
            AddAddressActivity.startThis(getThis(), null)
        }


    }

    fun deleteAddress(item: Data.Item?) {
        // Sends the address id as addId; on success the same item object is removed from the
        // adapter's data list and the list is redrawn without reloading from the server.
        newCall()
            .url(Api.api().addressRemove)
            .body(Param().add("addId", item !!.id.toString()))
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    adapter !!.dataList.remove(item)
                    adapter !!.notifyDataSetChanged()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    // On error the list is left unchanged and only the server's message is shown.
                    To.showMsg(json)
                }
            })
    }

    fun setDefaultAddress(item: Data.Item) {
        newCall()
            .url(
                Api.api().setDefaultAddress
            )
            .body(Param().add("addressId", item.id.toString()))
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(
                    call: Call?,
                    response: Response?,
                    json: JSONObject?
                ) {
                    // On success every shown item is cleared first and then the chosen one is set,
                    // so at most one shown address is default without a reload.
                    for (i in adapter !!.showingList) {
                        i !!.isDefault = false
                    }
                    item.isDefault = true
                    adapter !!.notifyDataSetChanged()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }
            })
    }

    override fun useEventBus(): Boolean {
        return true
    }

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // Only "RefreshAddress" is handled here; any other event name does nothing beyond what
        // super.onEvent does.
        when (event !!.eventName) {
            "RefreshAddress"
            -> {
                findViewById<XRefresher>(R.id.xRefresher).refresh()
            }
        }
    }

    companion object {
        /**
         * The type value is put under the "type" extra that initOnCreate reads, and 1 selects
         * picker mode.
         */
        fun startThis(activity: BaseActivity, type:Int) {
            activity.start(AddressListActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("type" ,type)

                }
            })

        }
    }
}
