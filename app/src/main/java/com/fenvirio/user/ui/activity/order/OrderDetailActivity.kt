/*
 * Shows one order's details over an AMap map inside a sliding-up panel, and lets the user cancel
 * the order or move it to another half-day slot. On creation it sets up the map and its one-shot
 * location source, requests the order detail, wires the panel and buttons, then builds a
 * seven-column grid of generated dates. The detail response fills the panel text and height, then
 * after a delay centres the map on the address and marks the order location. Changing the time
 * fetches per-day availability into the same date items. The grid click and date dialog build
 * orderStartTime, and confirming posts it and reloads the detail.
 */
package com.fenvirio.user.ui.activity.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.LocationSource.OnLocationChangedListener
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.DateListData
import com.fenvirio.user.bean.OrderDetailData
import com.fenvirio.user.bean.WidthAndHeigth
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.dialogs.CancelOrderDialog
import com.fenvirio.user.ui.dialogs.DateSelectDialog
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit

import kotlinx.android.synthetic.main.activity_order_detail.*

import okhttp3.Call
import okhttp3.Response

class OrderDetailActivity : BaseActivity() {
    companion object {
        /**
         * Opens this screen with the order id under the extra key "orderId". initOnCreate reads
         * that key with a non-null assertion, so every launch must come through here or set that
         * key.
         */
        fun startThis(activity: BaseActivity, orderId: String) {
            activity.start(OrderDetailActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent.putExtra("orderId", orderId)
                }
            })
        }
    }

    /**
     * Grid adapter over month.data.list. It is built in selectTime and refreshed after
     * availability merges and after each selection.
     */
    private var adapter: XAdapter<DateListData.Data.Item>? = null
    private var aMap: AMap? = null
    /**
     * Callback handed in by the map's location source. It is cleared on deactivate, and location
     * results are dropped while it is null.
     */
    private var mListener: OnLocationChangedListener? = null
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    /**
     * Half of the day last picked in the date dialog: 0 appends 08:00:00 to the chosen date, and
     * any other value appends 14:00:00. It is passed back to the dialog to preselect that half
     * when the same date is tapped again.
     */
    var orderStartTimeType: Int = 0
    override fun setActivityLayout(): Int {
        return R.layout.activity_order_detail
    }

    /**
     * Holds 1 while the panel is expanded or anchored, otherwise 0. The back button uses it to
     * decide between collapsing the panel and finishing.
     */
    private var status: Int = 0
    private var orderId: String = ""
    /**
     * Starts as an empty object and is replaced by each detail response. Copy and cancel read the
     * order id from it, so before the first response they see the default values.
     */
    var orderDetail: OrderDetailData = OrderDetailData()
    override fun initOnCreate(savedInstanceState: Bundle?) {
        // MapView needs its own onCreate with the saved state before init uses the map. The
        // resume, pause and destroy overrides below forward the rest of the lifecycle.
        mapView.onCreate(savedInstanceState)
        // Panel dragging stays off until the detail response re-enables it, so the user cannot
        // open an empty panel.
        mLayout.setTouchEnabled(false)
        orderId = intent.getStringExtra("orderId")!!
        init()
        getOrderDetail()
        setListener()
        selectTime()
    }

    /**
     * Holds the 60 generated date items. The adapter shows this same list, and availability
     * responses write into its items in place.
     */
    private var month: DateListData = DateListData()
    /**
     * Holds a bare date while the dialog is open, or the date plus a fixed clock time once a half
     * is picked. changeTime sends it as it stands.
     */
    var orderStartTime: String = ""
    private fun selectTime() {
        adapter = object : XAdapter<DateListData.Data.Item>(getThis()) {
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                holder!!.setClick(R.id.llItem, View.OnClickListener {
                    // Only free items (status 0) with a non-empty month react to a tap; other
                    // cells are ignored.
                    if (getCurrentItem(holder).status == 0) {
                        if (getCurrentItem(holder).month.isNotEmpty()) {
                            val rlItem: RelativeLayout = holder.getView(R.id.llItem)

                            val wh: WidthAndHeigth = Methods.getWH(rlItem)
                            // Preselects the previous half only when the tapped date equals the
                            // date part of orderStartTime, meaning the text before the space.
                            // Otherwise it passes -1 for no preselection. Example: a stored value
                            // ending in 14:00:00 with type 1, followed by a tap on that same date,
                            // passes 1.
                            val selectData: Int =
                                if (getCurrentItem(holder).month == orderStartTime.substringBefore(" ")) orderStartTimeType else -1

                            // Stores the bare date before the dialog opens so the callback can
                            // append the time to it.
                            orderStartTime = getCurrentItem(holder).month
                            DateSelectDialog(
                                getThis(),
                                wh.width,
                                wh.height,
                                getCurrentItem(holder),
                                selectData,
                                selectType = object : DateSelectDialog.getSelectType {
                                    override fun selectType(type: Int, fromClick: Boolean) {
                                        orderStartTimeType = type
                                        orderStartTime =
                                            if (type == 0) "$orderStartTime 08:00:00" else "$orderStartTime 14:00:00"

                                    }
                                })
                            // Moves the highlight to the tapped date. Items with non-zero status
                            // are skipped and keep their flag.
                            for (i in showingList) {
                                if (i.status == 0) {
                                    i.isSelect = i.month == getCurrentItem(holder).month
                                }
                            }
                            notifyDataSetChanged()
                        }
                    }
                })
            }

            override fun bindingHolder(
                holder: CustomHolder?,
                dataList: MutableList<DateListData.Data.Item>?,
                pos: Int

            ) {
                super.bindingHolder(holder, dataList, pos)
                val item: DateListData.Data.Item = dataList!![pos]

                // Takes characters 5 to 7 of the month text as the month number and drops a
                // leading zero: "03" becomes "3", while "11" stays as it is. The replace removes
                // every zero, but it only runs when the first character is a zero.
                val month: String =
                    if (item.month.isNotEmpty()) item.month.substring(5, 7).let {
                        if (it.substring(0, 1) == "0") it.replace("0", "") else it
                    } else {
                        ""
                    }
                // The month label is shown only on the cell whose day is "01", which marks where a
                // month begins. The full tag needs both a non-zero status and a non-empty day.
                holder!!.setText(R.id.tvData, item.monthDate).setText(
                    R.id.tvMonth, if (item.monthDate == "01") {
                        month + getString(R.string.month)
                    } else ""
                ).setText(
                    R.id.tvType, if (item.status != 0 && item.monthDate.isNotEmpty())
                        getString(R.string.alreadyFull) else ""
                )

                    .setSelected(R.id.viewBg, item.isSelect)
                // Text colour follows a priority order: unavailable grey wins over selected white,
                // which wins over the default dark text.
                when {
                    item.status != 0 -> holder.getTextView(R.id.tvData).setTextColor(
                        resources.getColor(
                            R.color.textD9D9D9
                        )
                    )
                    item.isSelect -> holder.getTextView(R.id.tvData).setTextColor(
                        resources.getColor(
                            R.color.white
                        )
                    )
                    else -> holder.getTextView(R.id.tvData).setTextColor(
                        resources.getColor(
                            R.color.text1B1E25
                        )
                    )
                }
            }

            override fun getViewTypeUnitForLayout(item: DateListData.Data.Item?): ViewTypeUnit =
                ViewTypeUnit(0, R.layout.item_date_select)
        }
        // The start offset is the negative of one less than timeDay of the current time, and 60
        // items are generated. For example, a timeDay of 15 gives an offset of -14.
        month.data.list =
            DateUtils().getDate(
                -(DateUtils().timeDay(
                    DateUtils().currentTime
                ) - 1),
                60
            )
        // Lays the date grid out in seven columns. Pull-to-refresh is switched off below because
        // the list is generated locally.
        xRefresher.setup(getThis(), adapter).setStaggeredGridLayoutManager(7, 1)
        adapter!!.dataList = month.data.list


        xRefresher.swipeRefreshLayout.isEnabled = false

    }

    private fun setListener() {
        // The second date row stays hidden until setOrderData finds a full-day order that spans
        // two dates.
        llDateTwo.visibility = View.GONE
        mLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            override fun onPanelStateChanged(
                panel: View,
                previousState: SlidingUpPanelLayout.PanelState,
                newState: SlidingUpPanelLayout.PanelState
            ) {
                // A HIDDEN panel is put straight back to COLLAPSED, so the summary row always
                // stays visible.
                if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
                status =
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED || newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        tvMyOrReturn.setImageResource(R.mipmap.icon_pull_down)
                        1
                    } else {
                        tvMyOrReturn.setImageResource(R.mipmap.icon_return)
                        0
                    }
            }
        })
        mLayout.setFadeOnClickListener {
            mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

        }
        // First height estimate: the measured summary block plus 80 px. setOrderData replaces it
        // with fixed dp heights once the detail is loaded.
        mLayout.panelHeight =
            Methods.getViewHeight(llOrderMessage, true) + 80
        tvCancelOrder.setOnClickListener {
            CancelOrderDialog(getThis(), object : CancelOrderDialog.getSelectType {
                override fun selectType() {
                    cancelOrder()
                }
            })
        }
        tvChangeTime.setOnClickListener {

            // Availability is fetched each time the picker opens. The panel is collapsed and
            // disabled so it cannot be dragged over the date picker.
            getSchedulingOrder()

            rlTagThree.visibility = View.VISIBLE
            mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            mLayout.isEnabled = false


        }
        tvDateReturn.setOnClickListener {
            rlTagThree.visibility = View.GONE
            mLayout.isEnabled = true

        }
        // Only changeTime's success handler hides the picker. On a failed update the picker stays
        // open, but the panel is already re-enabled.
        tvDateNextStep.setOnClickListener {
            changeTime()
            mLayout.isEnabled = true

        }
        tvCopy.setOnClickListener {
            Methods.copyText(getThis(), orderDetail.data.detail.orderId)
        }
        rlReturn.setOnClickListener {
            // Back collapses an open panel first and leaves the screen only when the panel is
            // already collapsed.
            if (status == 0) {
                finish()
            } else {
                mLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

            }
        }
    }

    private fun getOrderDetail() {
        newCall()
            .url(Api.api().orderDetails)
            .body(Param().add("orderId", orderId))
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    mLayout.setTouchEnabled(true)
                    // Parses the response into a fresh object that replaces the previous detail,
                    // then renders it before the map is touched.
                    orderDetail = JSON.parseObject(json.toString(), OrderDetailData::class.java)
                    setOrderData()
                    // Both location fields are split on a comma with longitude first, so index 1
                    // is passed as latitude and index 0 as longitude. A field without a comma is
                    // skipped.
                    val location: List<String> =
                        orderDetail.data.detail.addressLocation.split(",")
                    val orderLocation: List<String> =
                        orderDetail.data.detail.orderAddressLocation.split(",")
                    // Centering runs 1000 ms after the response and clears the map, so the order
                    // marker is added after it.
                    Handler().postDelayed({
                        if (location.size > 1) {
                            location(location[1].toDouble(), location[0].toDouble())

                        }
                        if (orderLocation.size > 1) {
                            addMarkers(orderLocation[1].toDouble(), orderLocation[0].toDouble())
                        }
                    }, 1000)
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {

                    To.showMsg(json)
                }

            })

    }

    private fun getSchedulingOrder() {
        // Reads the address location and price category from the loaded detail, so this assumes
        // getOrderDetail has already succeeded.
        val detail: OrderDetailData.Data.Detail = orderDetail.data.detail
        newCall()
            .url(Api.api().schedulingOrder)
            .body(
                Param().add("location", detail.addressLocation)
                    .add("categoryPriceId", detail.categoryPriceId.toString())
            )
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    val orderData: DateListData =
                        JSON.parseObject(json.toString(), DateListData::class.java)
                    // Matches each local item to a response day by comparing month with dateTime.
                    // It copies both halves' status and time plus the overall status, and
                    // unmatched items keep their values. Every pair is compared, so the cost is
                    // local items times response days.
                    for (i in month.data.list) {
                        for (j in orderData.data.list) {
                            if (i.month == j.dateTime) {
                                i.afternoonStatus = j.afternoonStatus
                                i.afternoonTime = j.afternoonTime
                                i.morningStatus = j.morningStatus
                                i.morningTime = j.morningTime
                                i.status = j.status
                            }
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                }

                // On error the grid stays as it was and no message is shown.
                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                }

            })
    }

    @SuppressLint("SetTextI18n")
    internal fun setOrderData() {
        val info: OrderDetailData.Data.Info = orderDetail.data.info
        val detail: OrderDetailData.Data.Detail = orderDetail.data.detail
        tvName.text = info.serveName
        tvOrderNum.text = info.orderCount.toString() + getString(R.string.order)
        tvScore.text = Methods.getTwoNumber(info.score)
        // Only the value 1 shows the change-time row; no branch hides it again.
        when (detail.orderStart) {
            1 -> llChangeOrder.visibility = View.VISIBLE
        }
        val orderStartTime: String = DateUtils().patternDateOne(detail.orderStartTime)
        val orderEndTime: String = DateUtils().patternDateOne(detail.orderEndTime)
        tvDate.text = orderStartTime
        tvDateTwo.text = orderEndTime

        // An orderTimeLength of 8 is treated as a full day. On one date both halves go on a single
        // row. Across two dates, the first row shows the afternoon and the second row shows the
        // morning of the next date.
        if (detail.orderTimeLength == 8) {
            if (orderStartTime == orderEndTime) {
                llDateTwo.visibility = View.GONE
                tvTime.text = getString(R.string.morning) + "  " + getString(R.string.afternoon)
            } else {
                llDateTwo.visibility = View.VISIBLE
                tvTime.text = getString(R.string.afternoon)
                tvTimeTwo.text = getString(R.string.morning)
            }
        } else {
            llDateTwo.visibility = View.GONE
            // Shorter orders cover a single half, picked by the start hour: an hour before 12
            // means morning.
            if (DateUtils().timeHour(detail.orderStartTime) < 12) {
                tvTime.text = getString(R.string.morning)
            } else {
                tvTime.text = getString(R.string.afternoon)
            }
        }

        // Panel height is 198 dp, plus 50 when the change row is visible, plus 30 when a second
        // date row is needed. For example, two dates with the change row give 278 dp.
        if (orderStartTime == orderEndTime) {


            if (llChangeOrder.visibility == View.VISIBLE) {
                mLayout.panelHeight = Methods.dip2px(getThis(), 248f)
            } else {
                mLayout.panelHeight = Methods.dip2px(getThis(), 198f)
            }
        } else {

            if (llChangeOrder.visibility == View.VISIBLE) {
                mLayout.panelHeight = Methods.dip2px(getThis(), 278f)
            } else {
                mLayout.panelHeight = Methods.dip2px(getThis(), 228f)
            }
        }

        tvAddress.text = detail.orderAddress
        // With no contact name only the phone number is shown. Otherwise the name, two spaces and
        // the number are shown.
        tvUserName.text = if (detail.orderContacts.isNotEmpty()) detail.orderContacts + "  " + detail.orderContactsNumber else detail.orderContactsNumber
        tvAllPrice.text =
            getString(R.string.yuan) + detail.expendMoney.toString()
        tvCouponPrice.text = getString(R.string.yuan) + detail.couponsMoney
        tvPrice.text =
            getString(R.string.yuan) + detail.realityMoney
        tvOrderNumber.text = getString(R.string.orderId) + detail.orderId
        tvPayTime.text = getString(R.string.payTime) + DateUtils().timeDateToSecond(detail.payTime)
        tvDateReturn.text = getString(R.string.textCancel)
        tvDateNextStep.text = getString(R.string.confirmChange)
        // Values other than 0, 1 and 2 leave the label with its previous text.
        when (detail.arriveStatus) {
            0 -> {
                tvXgName.text = (getString(R.string.toBesetout))
            }
            1 -> {
                tvXgName.text =
                    (getString(R.string.alreadySetout))
            }
            2 -> {
                tvXgName.text = (getString(R.string.inAlready))
            }
        }


    }

    /**
     * Uses the order id from the loaded detail. On success, other screens are told to refresh
     * their order list and this one closes.
     */
    internal fun cancelOrder() {
        newCall()
            .url(Api.api().cancelOrder)
            .body(Param().add("orderId", orderDetail.data.detail.orderId))
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    postEvent("RefreshOrderList")
                    finish()
                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }

            })
    }

    /**
     * Sends the intent's order id with orderStartTime as built by the grid and dialog. Success
     * hides the picker and reloads the detail, which re-renders the panel and redraws the map.
     */
    private fun changeTime() {

        newCall()
            .url(Api.api().updateOrder)
            .body(
                Param().add("orderId", orderId)
                    .add("orderStartTime", orderStartTime)
            )
            .call(object : OkResponseListener() {
                override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                    postEvent("RefreshOrderList")
                    rlTagThree.visibility = View.GONE
                    To.show(getString(R.string.changeTimeSuccess))
                    getOrderDetail()

                }

                override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    To.showMsg(json)
                }

            })
    }

    private fun init() {
        aMap = mapView.map
        // Starts at zoom 18, the same level location() uses when centring.
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(18f))
        // The map drives the location client through this source: activate builds and starts the
        // client, and deactivate stops and destroys it.
        aMap!!.setLocationSource(object : LocationSource {

            override fun activate(listener: LocationSource.OnLocationChangedListener?) {
                setActivate(listener)
            }

            override fun deactivate() {
                mListener = null
                if (mLocationClient != null) {
                    mLocationClient!!.stopLocation()
                    mLocationClient!!.onDestroy()
                    mLocationClient = null
                }
            }

        })
        aMap!!.isMyLocationEnabled = true
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory.fromResource(R.mipmap.icon_location))
        myLocationStyle.radiusFillColor(Color.argb(25, 51, 133, 255))
        myLocationStyle.strokeColor(Color.argb(25, 51, 133, 255))
        aMap!!.myLocationStyle = myLocationStyle
        aMap!!.isMyLocationEnabled = true // 开启定位
        // The style is set again after its type and dot visibility change, so the map picks up
        // those changes.
        myLocationStyle.myLocationType(0)
        myLocationStyle.showMyLocation(true) //设置是否显示定位小蓝点
        aMap!!.myLocationStyle = myLocationStyle
        val uiSetting = aMap!!.uiSettings
        uiSetting.isZoomControlsEnabled = false  //隐藏缩放按钮
        uiSetting.isMyLocationButtonEnabled = false  //隐藏定位按钮
        uiSetting.setLogoBottomMargin(-50) //隐藏logo
    }

    /**
     * 激活定位
     */
    private fun setActivate(listener: OnLocationChangedListener?) {
        this.mListener = listener
        // A client is built on activation unless one is running; deactivate destroys it.
        if (mLocationClient == null) {
            // Uses high accuracy with a single fix, so the client reports once. Only results with
            // error code 0 reach the map.
            mLocationClient = AMapLocationClient(getThis())
            mLocationOption = AMapLocationClientOption()
            //设置定位监听
            mLocationClient!!.setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(aMapLocation: AMapLocation?) {
                    if (mListener != null && aMapLocation != null) {
                        if (aMapLocation.errorCode == 0) {
                            mListener!!.onLocationChanged(aMapLocation)// 显示系统小蓝点
                        }
                    }
                }

            })
            //设置为高精度定位模式
            mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //设置为单次定位
            mLocationOption!!.isOnceLocation = true
            //设置定位参数
            mLocationClient!!.setLocationOption(mLocationOption)

            mLocationClient!!.startLocation() //启动定位

        }
    }

    fun location(latitude: Double, longitude: Double) {
        // Clears every overlay, including earlier markers, before centring. That is why addMarkers
        // must run after this call.
        aMap!!.clear()
        val mLatLng = LatLng(
            latitude,
            longitude
        )
        //改变视角中心点
        val cu: CameraUpdate =
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    LatLng(
                        latitude,
                        longitude
                    ), 18f, 30f,
                    0f
                )
            )
        aMap!!.moveCamera(cu)
        //在该位置添加标记
        aMap!!.addMarker(
            MarkerOptions().anchor(0.5f, 0.5f).position(
                mLatLng
            ).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_other))
        )

    }


    /**
     * Adds to the existing overlays without clearing them, so a later location() call removes this
     * marker.
     */
    fun addMarkers(latitude: Double, longitude: Double) {

        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(latitude, longitude))
        markerOptions.visible(true)
        markerOptions.icon(
            BitmapDescriptorFactory.fromResource(R.mipmap.icon_marks)
        )
        aMap!!.addMarker(markerOptions)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The client may already be null after deactivate, which is why these calls are null-safe.
        mLocationClient?.stopLocation()//停止定位后，本地定位服务并不会被销毁
        mLocationClient?.onDestroy()//销毁定位客户端，同时销毁本地定位服务。
        mapView.onDestroy()
    }

    /**
     * MapView must receive resume and pause together with the activity.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * 方法必须重写
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }


}
