/*
 * Shows a centered address picker dialog whose list is loaded through XRefresher from the
 * address-list endpoint, with the entry matching the passed-in address already marked as selected.
 * Tapping a row clears the flag on every shown item, marks the tapped one, hands it to
 * getSelectData.selectType and closes the dialog. Rows with addStatus 1 ignore taps and show the
 * no-service label. The init block sets the content view before initData and setListener run,
 * because both find their views inside the dialog. xRefresher reloads the list with the same
 * request.
 */
package com.fenvirio.user.ui.dialogs

import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.AddressListData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.utils.Methods
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher

/**
 * address is only used for its id, which each freshly loaded item is compared against to decide
 * the preselected row.
 */
class AddressSelectDialog(val activity: BaseActivity, private val address: AddressListData.Data.Item, private val selectData: getSelectData) {
    /**
     * Assigned once in init and never set back to null, so the later non-null assertions hold for
     * the lifetime of this object.
     */
    private var dialog: Dialog?
    private lateinit var adapter: XAdapter<AddressListData.Data.Item>

    init {
        dialog = Dialog(activity, R.style.push_animation_dialog_style)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_address_select, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        val window: Window = dialog!!.window!!
        window.setGravity(Gravity.CENTER)
        val params: WindowManager.LayoutParams = window.attributes
        // Width is whatever Methods.getWidth returns for the activity, minus 40.
        params.width = Methods.getWidth(activity) - 40
        window.attributes = params
        dialog!!.show()
        initData()
        setListener()
    }

    private fun initData() {
        adapter = object : XAdapter<AddressListData.Data.Item>(activity) {
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                // The listener is attached once per created holder and resolves the row through
                // getCurrentItem only at tap time.
                holder!!.setClick(R.id.llItem, View.OnClickListener {
                    // addStatus 1: outside the service area, not selectable
                    if (getCurrentItem(holder).addStatus != 1) {
                        // Keeps exactly one selected item among the shown rows, however many were
                        // flagged before.
                        showingList.forEach {
                            it.isSelect = false
                        }
                        val currentItem = getCurrentItem(holder)
                        currentItem.isSelect = true
                        // The callback runs before the redraw and dismiss, and receives the item
                        // with isSelect already true.
                        selectData.selectType(currentItem)
                        notifyDataSetChanged()
                        dialog!!.dismiss()
                    }
                })
            }

            override fun bindingHolder(holder: CustomHolder?, dataList: List<AddressListData.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!!.get(pos)
                // If several contacts are default, the last one wins. If none is, tvNamePhone is
                // not set in this pass. An empty addressName leaves only the phone number.
                item.contacts.forEach {
                    if (it.isDefault) {
                        holder!!.setText(R.id.tvNamePhone, if (it.addressName.isNotEmpty()) it.addressName + "  " + it.addressPhone else it.addressPhone)
                    }
                }
                holder!!.setText(R.id.tvLocationText, item.addressBasic + "  " + item.addressDetails)
                        .setVisibility(R.id.ivEditAddress, View.VISIBLE)
                        .setSelected(R.id.ivEditAddress, item.isSelect)
                        .setVisibility(R.id.tvNoService, if (item.addStatus == 1) View.VISIBLE else View.GONE)

            }

            override fun getViewTypeUnitForLayout(item: AddressListData.Data.Item?): ViewTypeUnit {
                // Every item uses the same view type and layout.
                return ViewTypeUnit(0, R.layout.dialog_item_address)
            }
        }
        val refresher = dialog!!.findViewById<XRefresher>(R.id.refresher)
        refresher.setup(activity, adapter).setLoadMore().setRefreshRequest(object : RefreshRequest<AddressListData.Data.Item>() {
            override fun setListData(json: JSONObject?): List<AddressListData.Data.Item> {
                val addressListData: AddressListData = JSON.parseObject(json.toString(), AddressListData::class.java)
                addressListData.data.list.forEach {
                    // Runs on every load, so the original address stays preselected after a
                    // refresh, even though an earlier tap changed the selection.
                    if (it.id == address.id) it.isSelect = true
                }
                return addressListData.data.list
            }

            override fun setRequestParamsReturnUrl(params: Param?): String {
                return Api.api().addressList
            }
        })
        // Triggers the first load as soon as the adapter and request are set up.
        refresher.refresh()
    }

    fun xRefresher() {
        val refresher = dialog!!.findViewById<XRefresher>(R.id.refresher)
        refresher.refresh()
    }

    private fun setListener() {
        val ivDelect = dialog!!.findViewById<ImageView>(R.id.ivDelect)
        ivDelect.setOnClickListener {
            dialog!!.dismiss()
        }
        val tvAddAddress = dialog!!.findViewById<TextView>(R.id.tvAddAddress)
        tvAddAddress.setOnClickListener {
            // Opening the add screen does not reload this list. Reloading is left to xRefresher.
            AddAddressActivity.startThis(activity, null)
        }
    }

    /**
     * Implemented by the caller to receive the address the user tapped.
     */
    interface getSelectData {
        fun selectType(address: AddressListData.Data.Item)
    }
}
