/*
 * Shows one unpaid order again and lets the user pay it with WeChat Pay or Alipay, over a map with
 * a marker at the order's address. Creation reads the order id and chosen pay type from the
 * intent, sets up the map, fetches the order details, fills the text views and wires the click
 * handlers. Submitting asks the server for new payment parameters and hands them to the Alipay
 * helper or the WeChat SDK. Alipay success opens the order detail screen at once. A WeChat result
 * arrives as an EventBus event that only sets a flag, and onResume acts on that flag.
 */
package com.fenvirio.user.ui.activity.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.OrderDetailData
import com.fenvirio.user.bean.Payment
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.ui.views.payment.alipay.AlipayUtil
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent

import okhttp3.Call
import okhttp3.Response

class OrderRepeatPayActivity : BaseActivity() {

    companion object {
        /**
         * Puts the order id and pay type into the intent under the same keys that initOnCreate
         * reads back.
         */
        fun startThis(activity: BaseActivity, orderId: String,
                      payType: Int) {
            activity.start(OrderRepeatPayActivity::class.java, object : XyBaseActivity.BaseIntent {
                override fun setIntent(intent: Intent) {
                    intent
                            .putExtra("orderId", orderId)
                            .putExtra("payType", payType)
                }
            })
        }
    }

    /**
     * Filled from the intent in initOnCreate before any network call uses it.
     */
    var orderId = ""
    var orderDetail = OrderDetailData()
    /**
     * 1 selects WeChat Pay and 2 selects Alipay, matching the selected icons in setOrderData and
     * the two row click handlers.
     */
    var payType = 1

    // 高德地图部分
    private var aMap: AMap? = null
    /**
     * The map's callback, held between activate and deactivate; location fixes are passed to it
     * only while it is non-null.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null

    override fun setActivityLayout(): Int {
        return R.layout.activity_repeat_pay
    }

    override fun initOnCreate(savedInstanceState: Bundle?) {
        // MapView needs its own onCreate before its map is used; the same view also gets onResume,
        // onPause and onDestroy forwarded below.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        orderId = intent.getStringExtra("orderId")!!
        // A missing extra gives 0, which selects neither icon but still takes the WeChat branch on
        // submit, because only 2 picks Alipay.
        payType = intent.getIntExtra("payType", 0)

        init()
        getOrderDetail()
        setListener()
    }

    //订单详情
    private fun getOrderDetail() {
        // Posts the order id to the details endpoint; on success it fills the views and later
        // centres the map on the order's address.
        newCall()
                .url(Api.api().orderDetails)
                .body(Param().add("orderId", orderId))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        // Re-parses the whole JSON response into OrderDetailData, replacing the
                        // empty default object built at field init.
                        orderDetail = JSON.parseObject(json.toString(), OrderDetailData::class.java)
                        setOrderData()
                        // 经度,纬度
                        val location = orderDetail.data.detail.addressLocation.split(",")
                        // Runs one second later on the main thread, after the map setup that init
                        // started.
                        Handler().postDelayed(object : Runnable{
                            override fun run() {
                                if(!location.isEmpty() && location.size > 1){
                                    // The stored string is longitude first, so for "113.2,23.1"
                                    // this calls location(23.1, 113.2); at least two parts are
                                    // required.
                                    this@OrderRepeatPayActivity.location(location[1].toDouble(),location[0].toDouble())
                                }
                            }
                        },1000)
                    }

                    // Server-reported failures only show the message; the views keep their layout
                    // defaults.
                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                        To.showMsg(json)
                    }
                })
    }

    @SuppressLint("SetTextI18n")
    fun setOrderData() {
        // Reads everything from the parsed detail, so it must run only after orderDetail has been
        // replaced by a server response.
        val detail = orderDetail.data.detail   //详情
        // 地址
        findViewById<TextView>(R.id.tvAddress).text = detail.orderAddress
        // 联系人 电话
        findViewById<TextView>(R.id.tvNameAndPhone).text = detail.orderContacts + "  " + detail.orderContactsNumber
        // 总时长
        findViewById<TextView>(R.id.tvTimeLength).text = detail.orderTimeLength.toString() + getString(R.string.hourService)
        // 日期
        val dateOne = DateUtils().patternDateOne(detail.orderStartTime)
        val dateTwo = DateUtils().patternDateOne(detail.orderEndTime)
        findViewById<TextView>(R.id.tvDateOne).text = dateOne
        findViewById<TextView>(R.id.tvDateTwo).text = dateTwo
        // 时间
        if (detail.orderTimeLength == 8) {
            // For an 8-hour order on one date, both half-days go on the first line; across two
            // dates the second date row appears, with the afternoon of day one and the morning of
            // day two. Any other length shows one half-day, from the start hour: 9 gives morning
            // and 14 gives afternoon.
            if (dateOne == dateTwo) {   // 不跨天
                findViewById<TextView>(R.id.tvTimeOne).text = getString(R.string.morning) + "  " + getString(R.string.afternoon)
            } else {  // 跨天
                findViewById<LinearLayout>(R.id.llDateTwo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTimeOne).text = getString(R.string.afternoon)
                findViewById<TextView>(R.id.tvTimeTwo).text = getString(R.string.morning)
            }
        } else findViewById<TextView>(R.id.tvTimeOne).text = if (DateUtils().timeHour(detail.orderStartTime) < 12) getString(R.string.morning)
        else getString(R.string.afternoon)

        // realityMoney is shown as the price; the coupon amount is shown on a separate line.
        findViewById<TextView>(R.id.tvPrice).text = detail.realityMoney.toString() + getString(R.string.quotaYuan)
        findViewById<TextView>(R.id.tvCoupon).text = getString(R.string.couponAreadly) + detail.couponsMoney.toString() + getString(R.string.quotaYuan)
        // Only an order with no coupon money hides the coupon line.
        if (detail.couponsMoney == 0.0) findViewById<TextView>(R.id.tvCoupon).visibility = View.GONE

        // 支付方式
        findViewById<ImageView>(R.id.ivWechatPay).isSelected = payType == 1
        // Restores the pay type from the intent into the two selection icons; the row handlers
        // change both the icons and payType later.
        findViewById<ImageView>(R.id.ivAliPay).isSelected = payType == 2
    }

    private fun setListener() {
        // Each tap asks the server for fresh payment parameters for the current orderId and
        // payType, so the user can switch method before submitting.
        findViewById<TextView>(R.id.tvCommitPay).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //支付
                newCall()
                        .url(Api.api().repeatPay)
                        .body(Param().add("orderId",orderId).add("payMethod",payType.toString()))
                        .call(object : OkResponseListener(){
                            override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                                val payInfo = JSON.parseObject(json.toString(), Payment::class.java)
                                // Set before either payment SDK is launched, for both payment
                                // methods.
                                BaseUtils.isPagePay = 2
                                // Only 2 goes to Alipay; every other value, including 0, uses the
                                // WeChat data from the same response.
                                if (payType == 2) {
                                    aliPayment(payInfo.data.alipay)
                                } else {
                                    weChatPayment(payInfo.data.wexing)
                                }
                            }
                            override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                                To.showMsg(json)
                            }
                        })
            }
        })

        findViewById<RelativeLayout>(R.id.rlMy).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The two rows keep payType and the icons in step; exactly one icon ends up selected after
        // either tap.
        findViewById<RelativeLayout>(R.id.rlWechatPay).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                payType = 1
                findViewById<ImageView>(R.id.ivWechatPay).isSelected = true
                findViewById<ImageView>(R.id.ivAliPay).isSelected = false
            }
        })
        findViewById<RelativeLayout>(R.id.rlAliPay).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                payType = 2
                findViewById<ImageView>(R.id.ivWechatPay).isSelected = false
                findViewById<ImageView>(R.id.ivAliPay).isSelected = true
            }
        })
    }

    //支付宝支付
    fun aliPayment(orderInfo: String) {
        // Success goes straight to refreshData, cancel shows a toast, and failure does nothing, so
        // the user stays on this screen.
        AlipayUtil(orderInfo, getThis(),
                object : AlipayUtil.ApiInterface {
                    override fun success() {
                        refreshData()
                    }

                    override fun faild() {
                    }

                    override fun cancel() {
                        To.show(getString(R.string.cancelPay))
                    }
                }).payMent()
    }

    //微信支付
    fun weChatPayment(wetChat: Payment.Data.Wexing) {
        // sendReq only launches WeChat; the payment result comes back later through the
        // "weChatRepeatRefresh" event handled in onEvent.
        val msgApi = WXAPIFactory.createWXAPI(getThis(), "YOUR_WECHAT_APP_ID")
        if (msgApi.isWXAppInstalled) {
            val request = PayReq()
            request.appId = "YOUR_WECHAT_APP_ID"
            request.partnerId = wetChat.partnerid
            request.prepayId = wetChat.prepayid
            request.nonceStr = wetChat.noncestr
            request.timeStamp = wetChat.timestamp
            request.packageValue = wetChat.packageX
            request.sign = wetChat.sign
            msgApi.sendReq(request)
        } else To.show(getString(R.string.noWeChat))
    }



    private fun init() {
        findViewById<ImageView>(R.id.ivMore).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlReturn).visibility = View.GONE

        // The map is built during MapView.onCreate, so init must run after the call in
        // initOnCreate.
        aMap = findViewById<MapView>(R.id.mapView).map
        aMap!!.moveCamera(CameraUpdateFactory.zoomTo(18F))
        // 定位
        aMap!!.setLocationSource(object : LocationSource {
            // This stops and destroys the client, so a later activate builds a new one.
            override fun deactivate() {
                mListener = null
                if (mLocationClient != null) {
                    mLocationClient!!.stopLocation()
                    mLocationClient!!.onDestroy()
                    mLocationClient = null
                }
            }

            override fun activate(listener: LocationSource.OnLocationChangedListener?) {
                setActivate(listener)
            }
        })

        // Turning the location layer on makes the map call activate on the LocationSource set just
        // above.
        aMap!!.isMyLocationEnabled = true
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.interval(2000) //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location))// 设置小蓝点的图标
        myLocationStyle.radiusFillColor(Color.argb(25, 51, 133, 255))//设置圆形的填充颜色
        myLocationStyle.strokeColor(Color.argb(25, 51, 133, 255))// 设置圆形的边框颜色
        aMap!!.myLocationStyle = myLocationStyle
        aMap!!.isMyLocationEnabled = true //设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // These style changes come after the style was first assigned, so it is assigned again.
        myLocationStyle.myLocationType(0)
        myLocationStyle.showMyLocation(true)
        aMap!!.myLocationStyle = myLocationStyle

        val uiSetting = aMap!!.uiSettings//获取UiSettings对象
        uiSetting.isZoomControlsEnabled = false //隐藏缩放按钮
        uiSetting.isMyLocationButtonEnabled = false
        // Zoom buttons and the locate button are hidden, so the camera moves only by gestures or
        // by the code in location().
        uiSetting.setLogoBottomMargin(-50)
    }

    private fun setActivate(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener
        // A client is created on activation unless one is running; deactivate destroys it.
        if (mLocationClient == null) {
            // mLocationOption is built together with the client and is applied to it before
            // startLocation.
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
            // Single-shot mode: the client reports one fix and stops, so the blue dot is placed
            // once rather than tracked.
            mLocationOption!!.isOnceLocation = true
            //设置定位参数
            mLocationClient!!.setLocationOption(mLocationOption)
            mLocationClient!!.startLocation()
        }
    }

    fun location(latitude: Double, longitude: Double) {
        // clear removes any marker from an earlier call, so at most one address marker remains.
        aMap!!.clear()
        val latLng = LatLng(latitude,longitude)
        // The camera is centred on the address at zoom 18, tilted 30 degrees, with a bearing of 0.
        val update = CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(latitude,longitude), 18f, 30f, 0f))
        aMap!!.moveCamera(update)

        // An anchor of 0.5, 0.5 places the icon's centre, not its bottom edge, on the coordinate.
        val option =  MarkerOptions().anchor(0.5f, 0.5f).position(latLng)
            .icon(
                    BitmapDescriptorFactory.fromResource(
                        R.mipmap.icon_location_other))
        aMap!!.addMarker(option)
    }

    // 监听事件接收类（EventBus）
    override fun useEventBus(): Boolean {
        return true
    }

    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        // Only the WeChat result event is handled here; other event names fall through to the base
        // class.
        when (event!!.eventName) {
            "weChatRepeatRefresh" -> {
                val errCode = event.`object` as Int    //微信返回的errCode，0 表示成功
                when (errCode) {
                    // Success only sets a flag; the navigation waits until onResume, when control
                    // has come back from WeChat to this screen.
                    0 -> isToOrderDetail = true
                    else -> To.show(getString(R.string.cancelPay))
                }
            }
        }
    }

    /**
     * Set by a successful WeChat result and cleared in onResume before refreshData runs, so the
     * detail screen is opened once per result.
     */
    private var isToOrderDetail = false

    override fun onDestroy() {
        super.onDestroy()
        //销毁定位客户端，同时销毁本地定位服务。
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
        // Forwarding onDestroy to the MapView completes the lifecycle calls begun with onCreate in
        // initOnCreate.
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
        // Checked on every resume; it is true only after onEvent received errCode 0.
        if (isToOrderDetail) {
            isToOrderDetail = false
            refreshData()
        }
    }

    // 支付完成后跳到订单详情界面
    private fun refreshData() {
        // Tells the order list to reload, opens the detail screen for the same order, and then
        // finishes this screen so that back does not return to the payment page.
        postEvent("RefreshOrderList")     //通知订单列表刷新
        OrderDetailActivity.startThis(getThis(), orderId)
        finish()
    }

}
