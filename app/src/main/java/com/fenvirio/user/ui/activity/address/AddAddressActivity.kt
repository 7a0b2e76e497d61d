/*
 * Builds a screen that creates a new address or edits an existing one, along with the list of
 * contacts attached to it. startThis passes an optional existing item, and initOnCreate turns its
 * contacts into AddAddress rows, or makes one default row when there is no item. An XAdapter shows
 * a header with the basic and detailed address, then one editable row per contact, and text
 * listeners and clicks write straight back into those row objects. A place picked in
 * AddressSelectActivity comes back through the event bus and replaces the location and basic
 * address. The save title sends the fields and rows to the update or add endpoint, depending on
 * whether an item was passed in.
 */
package com.fenvirio.user.ui.activity.address

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.amap.api.services.core.PoiItem
import com.google.gson.Gson
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.AddAddress
import com.fenvirio.user.bean.AddressListData
import com.fenvirio.user.bean.SendAddAddress
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.sp.SP
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.XRefresher

import okhttp3.Call
import okhttp3.Response

class AddAddressActivity : BaseActivity() {

    private lateinit var adapter: XAdapter<AddAddress>
    /**
     * Holds the existing address when editing. Null means a new address, which sends the save to
     * the add endpoint and stops deletions from being recorded in contractsIds.
     */
    var data: AddressListData.Data.Item? = null
    /**
     * Only ever incremented, once per row added with tvAddUser, and copied into that row's
     * customId.
     */
    var customIdCounter: Int = 0
    var poiItem: PoiItem? = null
    var addressData = ArrayList<AddAddress>()
    /**
     * Stored in longitude-then-latitude order, so longitude 120.1 and latitude 30.2 give
     * "120.1,30.2".
     */
    private var latLonPoint: String = ""
    /**
     * Comma-joined server ids of existing contacts deleted during an edit. Deleting ids 5 and then
     * 9 gives "5,9". It is sent only on update.
     */
    var contractsIds: String = ""
    var addressDetail: String = ""
    var addressBasic: String = ""

    companion object {
        /**
         * Puts the item, which may be null, under the "addressData" key that initOnCreate reads
         * back.
         */
        fun startThis(activity: BaseActivity, data: AddressListData.Data.Item?) {
            activity.start(AddAddressActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("addressData", data)
                }
            })
        }

    }

    override fun setActivityLayout(): Int {
        return R.layout.activity_address_add
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        //设置ToolBar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.save)
        // Read before the adapter is built, because both the rows and the header depend on it.
        data = intent.getParcelableExtra("addressData")

        // 创建显示遍历
        data?.contacts?.forEach {
            // Converts each stored contact into a row. The boolean default flag becomes "1" or "0"
            // and gender becomes its string form, so the rest of the screen compares strings.
            addressData.add(AddAddress(it.id.toString(), 0, it.addressName, it.addressPhone, "${it.gender}", "${if (it.isDefault) 1 else 0}"))
        }
        //创建适配器
        adapter = object : XAdapter<AddAddress>(getThis()) {
            override fun creatingHeader(holder: CustomHolder?, headerKey: Int) {
                // The existing values are set on the views before the detail listener is attached,
                // so they are also copied into the fields by hand for addAddress to read.
                super.creatingHeader(holder, headerKey)
                data?.let {
                    holder!!.setText(R.id.tvAddressBasic, it.addressBasic)
                    holder.setText(R.id.etAddressDetail, it.addressDetails)
                    addressBasic = it.addressBasic
                    addressDetail = it.addressDetails
                }
                holder!!.setClick(R.id.rlSearchAddress, View.OnClickListener {
                    AddressSelectActivity.startThis(getThis())
                })
                holder.getView<EditText>(R.id.etAddressDetail).addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        addressDetail = s.toString()
                    }
                })
            }

            override fun bindingHeader(holder: CustomHolder?, headerKey: Int) {
                super.bindingHeader(holder, headerKey)
                // Only a picked POI overrides the basic address. Province, city, district and
                // title are joined with no separators, so "A", "B", "C", "D" show as "ABCD".
                poiItem?.let {
                    addressBasic = "${it.provinceName}${it.cityName}${it.adName}${it.title}"
                    holder!!.setText(R.id.tvAddressBasic, "${it.provinceName}${it.cityName}${it.adName}${it.title}")
                }
            }

            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                // Listeners are attached once per holder and look up the row through
                // getCurrentItem when they fire, not when the holder is created.
                super.creatingHolder(holder, viewTypeUnit)
                if (addressData.size == 1) {
                    // Runs before the phone listener below is attached, so this prefilled text is
                    // not copied into the row by itself.
                    holder!!.setText(R.id.etPhone, SP.getPhone())
                }
                holder!!.getView<EditText>(R.id.tvAddressName).addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        getCurrentItem(holder).addressName = s.toString()
                    }
                })
                holder.getView<EditText>(R.id.etPhone).addTextChangedListener(object : TextChangedListener() {
                    override fun afterTextChange(s: Editable) {
                        getCurrentItem(holder).addressPhone = s.toString()
                    }
                })
                holder.setClick(R.id.tvAddUser, View.OnClickListener {
                    // Appends a blank row only when this row's phone field has text. bindingHolder
                    // shows the button only on the last row.
                    if (holder.getView<EditText>(R.id.etPhone).text.toString().isNotEmpty()) {
                        customIdCounter++
                        addressData.add(AddAddress().apply {
                            customId = customIdCounter
                        })
                        notifyDataSetChanged()
                    }
                }).setClick(R.id.ivDelete, View.OnClickListener {
                    var row = AddAddress()
                    // Finds the list entry that is the same object as the holder's current row.
                    addressData.forEach {
                        if (it === getCurrentItem(holder)) {
                            row = it
                        }
                    }
                    // A removed contact's id is queued for the server only when editing and the
                    // contact already has a server id. New rows have an empty id and are simply
                    // dropped.
                    if (this@AddAddressActivity.data != null) {
                        if (getCurrentItem(holder).id.isNotEmpty()) {
                            contractsIds = if (contractsIds.isEmpty()) getCurrentItem(holder).id else "$contractsIds,${getCurrentItem(holder).id}"
                        }
                    }
                    if (addressData.contains(row)) {
                        addressData.remove(row)
                    }
                    notifyDataSetChanged()
                }).setClick(R.id.tvMan, View.OnClickListener {
                    // Gender is stored as "1" for tvMan and "0" for tvWoman. bindingHolder turns
                    // this into the selected state.
                    getCurrentItem(holder).gender = "1"
                    notifyDataSetChanged()
                }).setClick(R.id.tvWoman, View.OnClickListener {
                    getCurrentItem(holder).gender = "0"
                    notifyDataSetChanged()
                }).setClick(R.id.ivSelect, View.OnClickListener {
                    // A row without a phone cannot become the default. Otherwise every shown row
                    // is cleared first, so exactly this one is marked "1".
                    if (getCurrentItem(holder).addressPhone.isEmpty()) {
                        To.show(getString(R.string.pleaseInputPhone))
                    } else {
                        showingList.forEach {
                            it.isDefault = "0"
                        }
                        getCurrentItem(holder).isDefault = "1"
                        notifyDataSetChanged()
                    }
                })
            }

            override fun bindingHolder(holder: CustomHolder?, dataList: List<AddAddress>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                // Reads from addressData by position instead of dataList.
                val item = this@AddAddressActivity.addressData[pos]

                holder!!.getView<EditText>(R.id.tvAddressName).setText(item.addressName)
                holder.getView<EditText>(R.id.etPhone).setText(item.addressPhone)
                // With 3 rows, only pos 2 shows the add button. Delete is hidden for a lone row
                // and for the default row, so the default contact cannot be removed directly.
                holder.setVisibility(R.id.tvAddUser, if (addressData.size == pos + 1) View.VISIBLE else View.GONE)
                        .setVisibility(R.id.ivDelete, if (addressData.size == 1 || item.isDefault == "1") View.GONE else View.VISIBLE)
                        .setSelected(R.id.tvMan, item.gender == "1")
                        .setSelected(R.id.tvWoman, item.gender == "0")
                        .setSelected(R.id.ivSelect, item.isDefault == "1")
            }

            override fun getViewTypeUnitForLayout(item: AddAddress?): ViewTypeUnit {
                return ViewTypeUnit(0, R.layout.item_add_address)
            }
        }
        // A new address starts with one default row holding the account phone, and uses the
        // current coordinates from BaseUtils. An edit keeps the stored location string.
        if (data == null) {
            var add = AddAddress()
            add.isDefault = "1"
            add.addressPhone = SP.getAccountSP().getString("account")
            addressData.add(add)
            latLonPoint = "${BaseUtils.longitude},${BaseUtils.latitude}"
        } else {
            latLonPoint = data!!.addressLocation
        }
        adapter.addHeader(R.layout.header_add_address)
        // Rows are changed in addressData and the adapter is then refreshed with
        // notifyDataSetChanged.
        adapter.dataList = addressData
        findViewById<XRefresher>(R.id.xRefresher).setup(this, adapter)
        // Pull-to-refresh is turned off because this screen has nothing to reload.
        findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout.isEnabled = false
        setListener()
    }

    private fun setListener() {
        // The title view shows the save text set in initOnCreate and acts as the save button.
        findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            addAddress()
        }
    }

    private fun addAddress() {
        // Both address parts must be non-empty. addressBasic comes from the existing item or a
        // picked POI, and addressDetail comes from the header text field.
        if (addressDetail.isEmpty() || addressBasic.isEmpty()) {
            To.show(getString(R.string.pleaseInputDetailAddress))
        } else {
            if (addressData.size > 0) {
                var addAddressData = ArrayList<SendAddAddress>()
                addressData.forEach {
                    // Rows with an empty phone are left out, so with 3 rows where one was added
                    // but left blank, only 2 contacts are sent.
                    if (it.addressPhone.isNotEmpty()) {
                        addAddressData.add(SendAddAddress(it.id, it.addressName, it.addressPhone, it.gender, it.isDefault))
                    }
                }
                // Contacts are sent as one JSON string built by Gson under the "constactsInfo"
                // key.
                var param = Param()
                        .add("addressBasic", addressBasic)
                        .add("addressDetails", addressDetail)
                        .add("addressLocation", latLonPoint)
                        .add("constactsInfo", Gson().toJson(addAddressData))
                // An update also sends the queued deleted contact ids and the address id.
                if (data != null) {
                    param.add("contractsIds", contractsIds)
                            .add("id", data!!.id.toString())
                    newCall().url(Api.api().updateAddress)
                            .body(param)
                            .call(object : OkResponseListener() {
                                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                                    // Posts "RefreshAddress" before closing, so other screens can
                                    // reload. Errors show the server message and keep the screen
                                    // open.
                                    postEvent("RefreshAddress")
                                    finish()
                                }

                                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                                    To.showMsg(json)
                                }
                            })
                } else {
                    newCall().url(Api.api().addAddress)
                            .body(param)
                            .call(object : OkResponseListener() {
                                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                                    postEvent("RefreshAddress")
                                    finish()
                                }

                                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                                    To.showMsg(json)
                                }
                            })
                }
            }
        }
    }

    override fun useEventBus(): Boolean {
        // Must return true for onEvent below to receive the picked place.
        return true
    }

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // Handles only "backSelectAddress", whose payload is cast to PoiItem. The stored location
        // is rewritten in longitude,latitude order, and the refresh lets bindingHeader rebuild the
        // basic address.
        if (event!!.eventName == "backSelectAddress") {
            poiItem = event.`object` as PoiItem
            latLonPoint = "${poiItem!!.latLonPoint.longitude},${poiItem!!.latLonPoint.latitude}"
            BaseUtils.areas = poiItem!!.adName
            adapter.notifyDataSetChanged()
        }
    }
}
