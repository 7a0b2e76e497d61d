/*
 * Runs a four-step booking flow for a cleaning service on the home screen: pick the service, pick
 * a duration and price, pick a start day and half-day, then confirm and pay. The current step
 * lives in `tag` (0 to 3), and the panels rlTagOne, llTagTwo, rlTagThree and llTagFour are swapped
 * with slide animations; setReturn brings any step back to the first. Network calls for
 * categories, addresses, prices, schedule and coupons store their results in fields that later
 * steps read, so a price choice must be followed by getSchedulingOrder and getCoupons before
 * setOrderData shows the totals. Payment results come back through the Alipay callback or a
 * "weChatRefresh" bus event, and onResume then opens the order detail.
 */
package com.fenvirio.user.ui.activity.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.fenvirio.user.Api
import com.fenvirio.user.ConstSize
import com.fenvirio.user.ConstStr
import com.fenvirio.user.R
import com.fenvirio.user.bean.AddressListData
import com.fenvirio.user.bean.CategoryListData
import com.fenvirio.user.bean.DateListData
import com.fenvirio.user.bean.GetCouponsData
import com.fenvirio.user.bean.NearbyListData
import com.fenvirio.user.bean.Payment
import com.fenvirio.user.bean.TimeTypeData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.sp.SP
import com.fenvirio.user.ui.activity.address.AddAddressActivity
import com.fenvirio.user.ui.activity.address.AddressListActivity
import com.fenvirio.user.ui.activity.homepage.MessageActivity
import com.fenvirio.user.ui.activity.me.CouponReceiveActivity
import com.fenvirio.user.ui.activity.me.MineActivity
import com.fenvirio.user.ui.activity.order.OrderDetailActivity
import com.fenvirio.user.ui.activity.photo.WebViewHomeActivity
import com.fenvirio.user.ui.dialogs.AddressSelectDialog
import com.fenvirio.user.ui.dialogs.DateSelectDialog
import com.fenvirio.user.ui.views.MapLocationClient
import com.fenvirio.user.ui.views.ViewItem
import com.fenvirio.user.ui.views.date.DateUtils
import com.fenvirio.user.ui.views.date.Permissions
import com.fenvirio.user.ui.views.network.NetWorkAvalible
import com.fenvirio.user.ui.views.payment.alipay.AlipayUtil
import com.fenvirio.user.utils.Animation
import com.fenvirio.user.utils.BaseUtils
import com.fenvirio.user.utils.Methods
import com.fenvirio.user.utils.To
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.instance.FrescoLoader
import com.drarerex.xylibrary.okHttp.OkResponseListener
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.MsgEvent
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.utils.LogUtil.L
import com.drarerex.xylibrary.utils.TS
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.Call
import okhttp3.Response

class
MainActivity : BaseActivity() {
    // Single helper for every panel slide; each slide covers the full screen `width`.
    val animation = Animation()
    // Created in init() during initOnCreate; later uses go through `!!`, so they depend on init()
    // having run first.
    var mapLocation: MapLocationClient? = null
    private var aMap: AMap? = null
    // Holds the calendar entries shown in the date grid; getSchedulingOrder writes the server's
    // per-day status into these same objects.
    private var month = DateListData()
    // Screen width in pixels, set in setListener, used as the slide distance for all panel
    // animations.
    var width = 0.0f
    // Current step, 0 to 3; setReturn and the rlMy click read it to know which panel to slide
    // away.
    var tag = 0
    var addressSelectDialog: AddressSelectDialog? = null
    var timeTypeData = TimeTypeData()
    private var listData = CategoryListData()
    // Chosen price entry; its categoryPriceId goes to the schedule, coupon and order calls, and
    // its timeLen of 4 or 8 changes how the day and half-day are picked and shown.
    var categoryPrice = TimeTypeData.Data.Item()
    // Chosen service address; an id of 0 means none is chosen yet, and setOneToTwo then opens the
    // add-address screen instead of step two.
    var address = AddressListData.Data.Item()
    // Chosen start day; an empty month string means no day is picked, which setThreeToFour
    // refuses.
    var orderStartTime = DateListData.Data.Item()
    // Chosen half-day: -1 means none, 0 is shown as morning and any other value as afternoon;
    // orderAdd will not submit while it is -1.
    var orderStartTimeType = -1
    private var couponsData = GetCouponsData()
    // Sent as payMethod: 1 for WeChat, 2 for Alipay, and 3 set by setOrderData when the amount due
    // is zero.
    private var payType = 1
    // Filled from the order response and used to open the order detail after payment.
    private var orderId = ""
    var addressData = AddressListData()
    private var typeAdapter: XAdapter<TimeTypeData.Data.Item>? = null
    private var adapter: XAdapter<DateListData.Data.Item>? = null
    // The user id seen at creation; onResume compares it with the stored one to notice that a
    // different account has signed in.
    private var userId = ""
    // Set when a WeChat payment reports success, then read and cleared in onResume to open the
    // order detail.
    private var isToOrderDetail = false
    // Last error code from the location client; the value 12 makes setPrompt and the set-address
    // click switch to asking for location access.
    var errorCode: Int = 0

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(MainActivity::class.java)
        }
    }

    override fun setActivityLayout(): Int = R.layout.activity_main

    // mapView.onCreate receives the saved state before init() reads mapView.map. The address and
    // category requests start here and fill their fields when they answer; the two adapters are
    // built before init() and setListener, which read the screen width and views.
    override fun initOnCreate(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
        userId = SP.getAccountSP().getString(SP.userId)

        Permissions.getPermissions(getThis(), Manifest.permission.ACCESS_FINE_LOCATION, ConstSize.MY_PERMISSION_REQUEST_CODE)
        getAddressListData()
        getCategoryList()
        selectTimeType()
        selectTime()
        init()
        setListener()
        HomePageData(getThis()).getInfoListData()
    }

    // Builds the seven-column date grid of step three; tapping a bookable day stores it and opens
    // DateSelectDialog to pick the half-day.
    private fun selectTime() {
        adapter = object : XAdapter<DateListData.Data.Item>(getThis()) {
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<DateListData.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!![pos]
                // The month label comes from characters 5 and 6 of item.month, so a month part
                // "03" becomes "3" after dropping its leading zero, while "11" or "10" are kept as
                // they are because only a leading "0" triggers the replace.
                var month = ""
                if (item.month.isNotEmpty()) {
                    month = item.month.substring(5, 7)
                    val month0 = month.substring(0, 1)
                    if (month0 == "0")
                        month = month.replace("0", "")
                }
                // The month name appears only on a day "01" cell, so each month is labelled once;
                // "full" shows only for days with a nonzero status and a nonempty day number.
                holder!!.setText(R.id.tvData, item.monthDate)
                        .setText(R.id.tvMonth, if (item.monthDate == "01") "$month${getString(R.string.month)}" else "")
                        .setText(R.id.tvType, if (item.status == 0 || item.monthDate.isEmpty()) "" else getString(R.string.alreadyFull))
                        .setSelected(R.id.viewBg, item.isSelect)
                        .setSelected(R.id.tvMonth, item.isSelect)
                // Unavailable days are grey, the selected day is white on its highlighted
                // background, other bookable days are dark.
                if (item.status != 0) holder.getTextView(R.id.tvData).setTextColor(resources.getColor(R.color.textD9D9D9))
                else {
                    if (item.isSelect) holder.getTextView(R.id.tvData).setTextColor(resources.getColor(R.color.white))
                    else holder.getTextView(R.id.tvData).setTextColor(resources.getColor(R.color.text1B1E25))
                }
            }

            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                // Only days with status 0 and a nonempty month react to a tap; other cells ignore
                // it.
                holder!!.setClick(R.id.llItem, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (getCurrentItem(holder).status == 0) {
                            if (getCurrentItem(holder).month.isNotEmpty()) {
                                // The tapped cell's width and height are handed to the dialog.
                                val instance = Methods.getWH(holder.getView(R.id.llItem) as RelativeLayout)
                                val selectData = if (getCurrentItem(holder).month == orderStartTime.month) orderStartTimeType else -1
                                // The tapped date is stored before the dialog reports a type, with
                                // the half-day carried only for the same date, so a dismissed
                                // dialog leaves the new date with no half-day chosen.
                                orderStartTime = getCurrentItem(holder)
                                orderStartTimeType = selectData
                                // The dialog reports the chosen half-day through selectType; when
                                // its flag is true the flow moves straight on to step four.
                                DateSelectDialog(getThis(), instance.width, instance.height, getCurrentItem(holder),
                                        selectData, object : DateSelectDialog.getSelectType {
                                    override fun selectType(type: Int, flag: Boolean) {
                                        orderStartTimeType = type
                                        if (flag) setThreeToFour()
                                    }
                                })
                                // Selection is rewritten only on bookable days, so exactly the
                                // tapped one is marked among them; unavailable days keep whatever
                                // flag they had.
                                for (item in showingList) {
                                    if (item.status == 0) item.isSelect = item.month == getCurrentItem(holder).month
                                }
                                notifyDataSetChanged()
                            }
                        }
                    }
                })
            }

            override fun getViewTypeUnitForLayout(item: DateListData.Data.Item?): ViewTypeUnit {
                return ViewTypeUnit(0, R.layout.item_date_select)
            }
        }
        // Asks DateUtils for 60 entries starting at an offset built from the current day: if
        // timeDay returns 5 the offset is -4.
        month.data.list = DateUtils().getDate(-(DateUtils().timeDay(DateUtils().currentTime) - 1), 60)
        // Seven columns give one week per row; pull-to-refresh is turned off because the list is
        // built locally.
        xRefresher.setup(getThis(), adapter).setStaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL)
        adapter!!.dataList = month.data.list
        xRefresher.swipeRefreshLayout.isEnabled = false
    }

    // Builds step two as an adapter with one header and no rows; the header holds the two duration
    // cards plus the return and next buttons.
    private fun selectTimeType() {
        typeAdapter = object : XAdapter<TimeTypeData.Data.Item>(getThis()) {
            override fun bindingHeader(holder: CustomHolder?, headerKey: Int) {
                super.bindingHeader(holder, headerKey)
                val typeOne = holder!!.getXItem(R.id.viTypeOne) as ViewItem
                val typeTwo = holder.getXItem(R.id.viTypeTwo) as ViewItem
                // The header reads list[0] and list[1] directly, so it stays unbound until the price
                // list has its two entries.
                if (timeTypeData.data.list.size < 2) return
                typeOne.setText(R.id.tvTimeLength, "${timeTypeData.data.list[0].timeLen}${getString(R.string.hourCleaning)}")
                typeOne.setText(R.id.tvPrice, "${timeTypeData.data.list[0].price}${getString(R.string.quotaYuan)}")
                (typeOne.getView(R.id.tvTimeLength) as TextView).isSelected = timeTypeData.data.list[0].isSelect
                (typeOne.getView(R.id.tvPrice) as TextView).isSelected = timeTypeData.data.list[0].isSelect
                typeOne.setVisibility(R.id.sivPic, if (timeTypeData.data.list[0].isSelect) View.VISIBLE else View.GONE)
                typeOne.setVisibility(R.id.sivPicSmall, if (timeTypeData.data.list[0].isSelect) View.GONE else View.VISIBLE)
                typeTwo.setText(R.id.tvTimeLength, "${timeTypeData.data.list[1].timeLen}${getString(R.string.hourCleaning)}")
                typeTwo.setText(R.id.tvPrice, "${timeTypeData.data.list[1].price}${getString(R.string.quotaYuan)}")
                (typeTwo.getView(R.id.tvTimeLength) as TextView).isSelected = timeTypeData.data.list[1].isSelect
                (typeTwo.getView(R.id.tvPrice) as TextView).isSelected = timeTypeData.data.list[1].isSelect

                // The unselected card is dimmed to 30 percent opacity; the selected one is fully
                // opaque.
                typeOne.alpha = if (timeTypeData.data.list[0].isSelect) 1.0f else 0.3f
                typeTwo.alpha = if (timeTypeData.data.list[1].isSelect) 1.0f else 0.3f
                // An image is set only when the entry has a URL, so a card without one keeps
                // whatever image it showed before.
                if (timeTypeData.data.list[0].imgUrl.isNotEmpty()) {
                    typeOne.setImageUrl(R.id.sivPic, Api.ImageParser(timeTypeData.data.list[0].imgUrl))
                    typeOne.setImageUrl(R.id.sivPicSmall, Api.ImageParser(timeTypeData.data.list[0].imgUrl))
                }
                if (timeTypeData.data.list[1].imgUrl.isNotEmpty()) {
                    typeTwo.setImageUrl(R.id.sivPic, Api.ImageParser(timeTypeData.data.list[1].imgUrl))
                    typeTwo.setImageUrl(R.id.sivPicSmall, Api.ImageParser(timeTypeData.data.list[1].imgUrl))
                }
                typeTwo.setVisibility(R.id.sivPic, if (timeTypeData.data.list[1].isSelect) View.VISIBLE else View.GONE)
                typeTwo.setVisibility(R.id.sivPicSmall, if (timeTypeData.data.list[1].isSelect) View.GONE else View.VISIBLE)
            }

            override fun creatingHeader(holder: CustomHolder?, headerKey: Int) {
                super.creatingHeader(holder, headerKey)
                // Going back from step two sets tag to 0 before calling setReturn, so setReturn
                // only restores the top bar and does not slide a panel a second time.
                holder!!.setClick(R.id.tvReturn, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        tag = 0
                        rlTagOne.visibility = View.VISIBLE
                        animation.formLeft(rlTagOne, width)
                        animation.toRight(llTagTwo, width)
                        llTagTwo.visibility = View.GONE
                        rlType.isEnabled = true
                        setReturn(tag, width)
                    }
                }).setClick(R.id.tvNextStep, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        setTwoToThree()
                    }
                })
                val typeOne = holder.getXItem(R.id.viTypeOne) as ViewItem
                val typeTwo = holder.getXItem(R.id.viTypeTwo) as ViewItem
                // Both cards share this listener: it clears every selection and marks the tapped
                // one. The id is compared before categoryPrice is reassigned, so tapping the card
                // that is already chosen advances to step three, while tapping the other one only
                // switches price. In both cases the schedule and coupons are fetched again for the
                // new price.
                val viewClickListener = View.OnClickListener { v ->
                    for (item in timeTypeData.data.list)
                        item.isSelect = false
                    if (v === typeOne) {
                        if (timeTypeData.data.list.isNotEmpty()) {
                            timeTypeData.data.list[0].isSelect = true
                            if (categoryPrice.categoryPriceId == timeTypeData.data.list[0].categoryPriceId) setTwoToThree()
                            categoryPrice = timeTypeData.data.list[0]
                        }
                    } else if (v === typeTwo && timeTypeData.data.list.size >= 2) {
                        timeTypeData.data.list[1].isSelect = true
                        if (categoryPrice.categoryPriceId == timeTypeData.data.list[1].categoryPriceId) setTwoToThree()
                        categoryPrice = timeTypeData.data.list[1]
                    }
                    getSchedulingOrder()
                    getCoupons()
                    notifyDataSetChanged()
                }
                typeOne.setOnClickListener(viewClickListener)
                typeTwo.setOnClickListener(viewClickListener)
            }
        }
        // Registers the header layout; the list itself stays empty.
        typeAdapter!!.addHeader(R.layout.header_type_select)
        xRefresherType.setup(getThis(), typeAdapter)
        xRefresherType.swipeRefreshLayout.isEnabled = false
    }

    // Acts only when HomePageData(...).isLogin is true. With no chosen address it opens the
    // add-address screen; otherwise it hides the top-bar entries, slides step two in and fetches
    // the price list.
    private fun setOneToTwo() {
        if (HomePageData(getThis()).isLogin) {
            when {
                address.id == 0 -> AddAddressActivity.startThis(getThis(), null)
                else -> {
                    tag = 1
                    tvMyOrReturn.setImageResource(R.mipmap.icon_return_home)
                    rlMessage.visibility = View.GONE
                    rlCoupon.visibility = View.GONE
                    rlAddress.visibility = View.GONE
                    animation.toLeft(rlTagOne, width)
                    llTagTwo.visibility = View.VISIBLE
                    rlType.isEnabled = false
                    rlTagOne.visibility = View.GONE
                    animation.formRight(llTagTwo, width)
                    getTimeTypeData()
                }
            }
        }
    }

    // Moves from step two to step three; it is called from the next button and from a repeated tap
    // on the chosen card. Refreshing the date adapter shows any day that getSchedulingOrder has
    // already auto-selected.
    fun setTwoToThree() {
        MobclickAgent.onEvent(getThis(), ConstStr.serviceTimeChoice)
        tag = 2
        animation.toLeft(llTagTwo, width)
        rlTagThree.visibility = View.VISIBLE
        animation.formRight(rlTagThree, width)
        llTagTwo.visibility = View.GONE
        adapter!!.notifyDataSetChanged()
    }

    // Requires a picked day, otherwise shows a prompt and stays; the half-day is not checked here
    // but in orderAdd. setOrderData fills the confirmation panel after the slide.
    fun setThreeToFour() {
        when {
            orderStartTime.month.isEmpty() -> To.show(getString(R.string.pleaseSelectData))
            else -> {
                tag = 3
                animation.toLeft(rlTagThree, width)
                llTagFour.visibility = View.VISIBLE
                animation.formRight(llTagFour, width)
                rlTagThree.visibility = View.GONE
                setOrderData()
            }
        }
    }

    // The width must be set here, before any slide can run, since every animation uses it.
    private fun setListener() {
        tag = 0
        width = Methods.getWidth(getThis()).toFloat()
        rlSettingAddress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (HomePageData(getThis()).isLogin) when {
                    // With location error 12 a tap opens the GPS settings and asks for location
                    // permission again; otherwise it opens the add-address screen.
                    errorCode == 12 -> {
                        Permissions.openGPSSettings(getThis())
                        Permissions.getPermissions(getThis(), Manifest.permission.ACCESS_FINE_LOCATION, ConstSize.MY_PERMISSION_REQUEST_CODE)
                    }
                    else -> AddAddressActivity.startThis(getThis(), null)
                }
            }
        })
        rlCoupon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (HomePageData(getThis()).isLogin) {
                    CouponReceiveActivity.startThis(getThis())
                    // The red dot set by init() is hidden once the coupon screen has been opened.
                    viewRed.visibility = View.GONE
                }
            }
        })
        // Until the address list loads, tapping the address entry only evaluates isLogin;
        // setTrendsListener later replaces this listener.
        rlAddress.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                HomePageData(getThis()).isLogin
            }
        })
        btnEnjoy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                MobclickAgent.onEvent(getThis(), ConstStr.productChoice)
                setOneToTwo()
            }
        })
        // Back from step three to step two; the date selection is kept.
        tvDateReturn.setOnClickListener { view ->
            tag = 1
            llTagTwo.visibility = View.VISIBLE
            animation.formLeft(llTagTwo, width)
            animation.toRight(rlTagThree, width)
            rlTagThree.visibility = View.GONE
        }
        tvDateNextStep.setOnClickListener { setThreeToFour() }
        /**
         *  第四步返回第三步
         */
        tvPayReturn.setOnClickListener {
            tag = 2
            rlTagThree.visibility = View.VISIBLE
            animation.formLeft(rlTagThree, width)
            animation.toRight(llTagFour, width)
            llTagFour.visibility = View.GONE
        }
        // Steps one to three hide rlMessage, so while it is hidden this button acts as "back to
        // home"; on the home step it opens the personal page.
        rlMy.setOnClickListener {
            when {
                rlMessage.visibility == View.GONE -> setReturn(tag, width)
                else -> if (HomePageData(getThis()).isLogin) MineActivity.startThis(getThis())
            }
        }
        rlMessage.setOnClickListener {
            if (HomePageData(getThis()).isLogin) MessageActivity.startThis(getThis())
        }
        // WeChat is the default payment choice, matching payType 1.
        ivWechatPay.isSelected = true
        rlWechatPay.setOnClickListener {
            payType = 1
            ivWechatPay.isSelected = true
            ivAliPay.isSelected = false
        }
        rlAliPay.setOnClickListener {
            payType = 2
            ivWechatPay.isSelected = false
            ivAliPay.isSelected = true
        }
        // The button is disabled for five seconds to block repeated taps, then enabled again by
        // the timer whatever the request result.
        tvCommitPay.setOnClickListener {
            MobclickAgent.onEvent(getThis(), ConstStr.surPayClick)
            tvCommitPay.isEnabled = false
            orderAdd()
            Handler().postDelayed({ tvCommitPay.isEnabled = true }, 5000)
        }
        // Opens the address list with the argument 1.
        rlTop.setOnClickListener {
            AddressListActivity.startThis(getThis(), 1)
        }
    }

    // Fills the confirmation panel of step four from address, categoryPrice, orderStartTime,
    // orderStartTimeType and couponsData; it is also called when a "RefreshOrderConfirm" event
    // swaps the address.
    @SuppressLint("SetTextI18n")
    private fun setOrderData() {
        tvAddress.text = "${address.addressBasic}  ${address.addressDetails}"
        // If several contacts are marked default, the last one in the list is shown.
        for (item in address.contacts) {
            if (item.isDefault)
                tvNameAndPhone.text = "${item.addressName}  ${item.addressPhone}"
        }
        tvTimeLength.text = "${categoryPrice.timeLen}" + getString(R.string.hourService)
        tvDateOne.text = "${DateUtils().patternDateOne(DateUtils().getStringToDate(orderStartTime.month))}"

        llDateTwo.visibility = View.GONE
        // For an 8-hour service, half-day 0 is shown as morning plus afternoon of the same day;
        // any other value shows the afternoon of the chosen day and, in a second row, the morning
        // of the following day. Other lengths show one half-day only.
        if (categoryPrice.timeLen == 8) {
            if (orderStartTimeType == 0)
                tvTimeOne.text = getString(R.string.morning) + "  " + getString(R.string.afternoon)
            else {
                llDateTwo.visibility = View.VISIBLE
                tvDateTwo.text = "${DateUtils().getSpecifiedDayAfter(orderStartTime.month)}"
                tvTimeOne.text = getString(R.string.afternoon)
                tvTimeTwo.text = getString(R.string.morning)
            }
        } else tvTimeOne.text = if (orderStartTimeType == 0) getString(R.string.morning) else getString(R.string.afternoon)
        // The amount due is deductionMoney and the discount is couponsMoney from the latest coupon
        // response; if that request has not answered yet, older values are shown.
        tvPrice.text = "${couponsData.data.deductionMoney}" + getString(R.string.quotaYuan)
        tvCoupon.text = getString(R.string.couponAreadly) + "${couponsData.data.couponsMoney}" + getString(R.string.quotaYuan)
        // A zero amount due switches to payType 3 and hides both payment rows; otherwise the
        // choice is reset to WeChat each time this panel is filled.
        if (couponsData.data.deductionMoney.toInt() == 0) {
            payType = 3
            rlWechatPay.visibility = View.GONE
            rlAliPay.visibility = View.GONE
        } else {
            payType = 1
            rlWechatPay.visibility = View.VISIBLE
            rlAliPay.visibility = View.VISIBLE
            ivWechatPay.isSelected = true
            ivAliPay.isSelected = false
        }
    }

    // Slides away the panel of the given step and slides step one back in; with step 0 it only
    // restores the top bar. It reads the step from the parameter, which shadows the field, and
    // leaves the `tag` field unchanged.
    fun setReturn(tag: Int, width: Float) {
        rlMessage.visibility = View.VISIBLE
        rlCoupon.visibility = View.VISIBLE
        rlAddress.visibility = View.VISIBLE
        tvMyOrReturn.setImageResource(R.mipmap.icon_my)
        when (tag) {
            1 -> {
                animation.toRight(llTagTwo, width)
                llTagTwo.visibility = View.GONE
            }
            2 -> {
                animation.toRight(rlTagThree, width)
                rlTagThree.visibility = View.GONE
            }
            3 -> {
                animation.toRight(llTagFour, width)
                llTagFour.visibility = View.GONE
            }
            else -> {
            }
        }
        if (tag != 0) {
            rlType.isEnabled = true
            rlTagOne.visibility = View.VISIBLE
            animation.formLeft(rlTagOne, width)
        }
    }

    // A red dot is shown the first time, when no isFirstLogin value is stored; writing "1" keeps
    // it hidden on later starts.
    private fun init() {
        if (SP.getAccountSP().getString(SP.isFirstLogin).isEmpty()) {
            viewRed.visibility = View.VISIBLE
            SP.getAccountSP().put(SP.isFirstLogin, "1")
        } else
            viewRed.visibility = View.GONE

        aMap = mapView.map

        // Each location result records its error code and refreshes the prompt. On code 0 it waits
        // one second and, if the chosen address has a location, centres the map on it and loads
        // nearby markers.
        mapLocation = MapLocationClient(getThis(), object : MapLocationClient.getAMapLocation {
            override fun AMapLocation(aMapLocation: AMapLocation) {
                errorCode = aMapLocation.errorCode
                setPrompt()
                when {
                    aMapLocation.errorCode == 12 -> {

                    }
                    aMapLocation.errorCode == 0 -> {
                        Handler().postDelayed({
                            if (address.addressLocation.isNotEmpty()) {
                                mapLocation!!.location(address.addressLocation, address.addressBasic)
                                getNearbyList()
                            }
                        }, 1000)
                    }
                }
            }
        })

        // Binds the location client to the map view; after this, location results start arriving
        // in the callback above.
        mapLocation!!.init(mapView)
    }

    // Runs without a login check; the response feeds the service card through setCleaningData, and
    // its first category id is later used by getTimeTypeData and orderAdd.
    private fun getCategoryList() {
        newCall().url(Api.api().categoryList).call(object : OkResponseListener() {
            override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                listData = JSON.parseObject(json.toString(), CategoryListData::class.java)
                setCleaningData(listData.data)
            }

            override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                To.showMsg(json)
            }
        })
    }

    /**
     * 获取时长类型列表
     */
    private fun getTimeTypeData() {
        // Without a category (its list failed to load) there is nothing to price.
        if (SP.getAccountSP().getString(SP.account).isEmpty() || listData.data.list.isEmpty()) return
        // Only the first category is priced.
        newCall().url(Api.api().priceListList).body(Param().add("categoryId", listData.data.list[0].categoryId.toString()))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        timeTypeData = JSON.parseObject(json.toString(), TimeTypeData::class.java)
                        // With an empty list, timeTypeData is replaced but categoryPrice keeps its
                        // previous value.
                        if (timeTypeData.data.list.isEmpty()) return
                        // The first entry is selected by default, and the schedule and coupons are
                        // then fetched for it.
                        timeTypeData.data.list[0].isSelect = true
                        categoryPrice = timeTypeData.data.list[0]
                        typeAdapter!!.notifyDataSetChanged()
                        getSchedulingOrder()
                        getCoupons()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {}
                })
    }

    // Sends the address location and price id, then copies the status fields into each local day
    // whose month string equals a server day's dateTime; days missing from the reply keep their
    // old status. Matched days also lose their selection.
    fun getSchedulingOrder() {
        newCall().url(Api.api().schedulingOrder).body(Param().add("location", address.addressLocation)
                .add("categoryPriceId", categoryPrice.categoryPriceId.toString()))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val date = JSON.parseObject(json.toString(), DateListData::class.java)
                        for (day in month.data.list) {
                            for (serverDay in date.data.list) {
                                if (day.month == serverDay.dateTime) {
                                    day.afternoonStatus = serverDay.afternoonStatus
                                    day.afternoonTime = serverDay.afternoonTime
                                    day.morningStatus = serverDay.morningStatus
                                    day.morningTime = serverDay.morningTime
                                    day.status = serverDay.status
                                    day.isSelect = false
                                }
                            }
                        }

                        // For a 4-hour price, the first bookable day is picked automatically, with
                        // half-day 0 if its morning status is 0 and 1 otherwise; so a first free
                        // day with morningStatus 1 gives afternoon. For other lengths the day is
                        // cleared and must be tapped; with no free day the previous pick stays.
                        if (categoryPrice.timeLen == 4) {
                            val dateType = month.data.list.find { it.status == 0 }
                            if (dateType != null) {
                                orderStartTime = dateType
                                orderStartTimeType = if (dateType.morningStatus==0)0 else 1
                                dateType.isSelect = true
                                adapter!!.notifyDataSetChanged()
                                return
                            }
                        } else
                            orderStartTime = DateListData.Data.Item()
                        adapter!!.notifyDataSetChanged()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {}
                })
    }

    // Shows the first category's image, splits its comma-separated labels into tags ("a,b" gives
    // two tags) and makes the service card open the category's description page.
    private fun setCleaningData(categoryListData: CategoryListData.Data) {
        val item = categoryListData.list[0]
        FrescoLoader.setImageUrl(sivPic, Api.ImageParser(item.categoryImgUrl))
        val items = item.categoryLabel.split(",")
        flowTag.setDataList(items)
        rlType.setOnClickListener {
            WebViewHomeActivity.startThis(getThis(), item.categoryDescUrl)
        }
    }

    /**
     * 获取用户地址列表
     */
    private fun getAddressListData() {
        // Skipped when no account is stored; requests the first page of up to 10 addresses.
        if (SP.getAccountSP().getString(SP.account).isEmpty()) return
        newCall().url(Api.api().addressList)
                .body(Param().add("currentPage", "1").add("pageSize", "10"))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        addressData = JSON.parseObject(json.toString(), AddressListData::class.java)
                        // The address listener and default address are set only after a successful
                        // response.
                        setTrendsListener()
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    }
                })
    }

    // Refreshes the prompt, then replaces the address entry's listener: with more than one address
    // it opens the selection dialog, whose choice recentres the map and reloads markers; with
    // exactly one it recentres on the current address. The default address is picked last, so the
    // last default entry with addStatus 0 wins, and with none the previous address stays.
    private fun setTrendsListener() {
        setPrompt()
        rlAddress.setOnClickListener {
            if (HomePageData(getThis()).isLogin) {
                when {
                    addressData.data.list.size > 1 -> {
                        addressSelectDialog = AddressSelectDialog(getThis(), address, object : AddressSelectDialog.getSelectData {
                            override fun selectType(newAddress: AddressListData.Data.Item) {
                                address = newAddress
                                mapLocation!!.location(address.addressLocation, address.addressBasic)
                                getNearbyList()
                            }
                        })
                    }
                    addressData.data.list.size == 1 -> {
                        mapLocation!!.location(address.addressLocation, address.addressBasic)
                        getNearbyList()
                    }
                }
            }
        }

        for (item in addressData.data.list) {
            if (item.isDefault && item.addStatus == 0)
                address = item
        }
    }

    // Starts from the "set address" banner. Error code 12 is checked first, so it keeps the
    // banner, showing the location text when logged in, even if addresses exist; otherwise
    // addresses hide the banner and show the address entry, and no addresses hide that entry.
    fun setPrompt() {
        tvTitle.text = getString(R.string.settingAddress)
        rlSettingAddress.visibility = View.VISIBLE
        when {
            errorCode == 12 -> {
                if (SP.getAccountSP().getString(SP.account).isNotEmpty())
                    tvTitle.text = getString(R.string.settingLocation)
            }
            addressData.data.list.isNotEmpty() -> {
                rlSettingAddress.visibility = View.GONE
                rlAddress.visibility = View.VISIBLE
            }
            else -> rlAddress.visibility = View.GONE
        }
    }

    // Skipped when no account is stored; the whole response replaces couponsData, which
    // setOrderData reads for the amounts and orderAdd for userCouponsId. A failed call leaves the
    // previous coupon data in place.
    fun getCoupons() {
        if (SP.getAccountSP().getString(SP.account).isEmpty()) return
        newCall().url(Api.api().getCoupons)
                .body(Param().add("categoryPriceId", categoryPrice.categoryPriceId.toString()))
                .call(object : OkResponseListener() {
                    @SuppressLint("SetTextI18n")
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        couponsData = JSON.parseObject(json.toString(), GetCouponsData::class.java)
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    }
                })
    }

    // Submits the order with every choice of the flow. With payType 3 it goes straight to the
    // order detail and back to the home step; otherwise the matching payment path starts with the
    // data from the response.
    fun orderAdd() {
        if (orderStartTimeType == -1) {
            To.show(getString(R.string.pleaseSelectStartTime))
            return
        }
        val params = Param().add("categoryId", listData.data.list[0].categoryId.toString())
                .add("orderStartTime", orderStartTime.month)
                .add("addressId", address.id.toString())
                .add("payMethod", payType.toString())
                .add("userCouponsId", couponsData.data.userCouponsId.toString())
                .add("categoryPriceId", categoryPrice.categoryPriceId.toString())
                .add("orderStartTimeType", orderStartTimeType.toString())

        newCall().url(Api.api().orderAdd).body(params).call(object : OkResponseListener() {
            override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                val payment = JSON.parseObject(json.toString(), Payment::class.java)
                orderId = payment.data.orderId
                // Set on every successful order, whichever payment path follows.
                BaseUtils.isPagePay = 1
                when (payType) {
                    1 -> weChatPayment(payment.data.wexing)
                    2 -> aliPayment(payment.data.alipay)
                    else -> {
                        OrderDetailActivity.startThis(getThis(), orderId)
                        setReturn(tag, width)
                    }
                }
            }

            override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                To.showMsg(json)
            }
        })
    }

    /**
     * 支付宝支付
     */
    private fun aliPayment(orderInfo: String) {
        // The flow returns to the home step before the payment starts; only a successful payment
        // opens the order detail, and a failed one shows nothing.
        setReturn(tag, width)
        AlipayUtil(orderInfo, getThis(), object : AlipayUtil.ApiInterface {
            override fun cancel() {
                To.show(getString(R.string.cancelPay))
            }

            override fun success() {
                OrderDetailActivity.startThis(getThis(), orderId)
            }

            override fun faild() {}
        }).payMent()
    }

    /**
     * 微信支付
     */
    private fun weChatPayment(wetChat: Payment.Data.Wexing) {
        // Payment is sent only when WeChat is installed; the request is filled from the fields
        // returned with the order, and the onEvent branch "weChatRefresh" handles the result code.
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
        } else {
            To.show(getString(R.string.noWeChat))
        }
    }

    /**
     * 地图附近的人
     */
    fun getNearbyList() {
        // Skipped when no account is stored; adds a map marker for each nearby entry returned for
        // the chosen address.
        if (SP.getAccountSP().getString(SP.account).isEmpty()) return
        getThis().newCall().url(Api.api().nearbyList).body(Param().add("addressId", address.id.toString()))
                .call(object : OkResponseListener() {
                    override fun handleJsonSuccess(call: Call?, response: Response?, json: JSONObject?) {
                        val nearbyListData = JSON.parseObject(json.toString(), NearbyListData::class.java)
                        for (item in nearbyListData.data.nearbyList)
                            mapLocation!!.addMarkers(item.latitude, item.longitude)
                    }

                    override fun handleJsonError(call: Call?, response: Response?, json: JSONObject?) {
                    }
                })
    }

    // Returning true subscribes this screen to MsgEvent delivery through onEvent.
    override fun useEventBus(): Boolean {
        return true
    }

    // "weChatRefresh" with code 0 marks the order detail to open on the next resume, and any code
    // returns to the home step; "RefreshAddress" reloads addresses and the open dialog;
    // "RefreshOrderConfirm" swaps the address and refills step four; "EnjoyService" starts step
    // two.
    override fun onEvent(event: MsgEvent?) {
        super.onEvent(event)
        when (event!!.eventName) {
            "weChatRefresh" -> {
                val errCode = event.`object` as Int
                when (errCode) {
                    0 -> isToOrderDetail = true
                    else -> To.show(getString(R.string.cancelPay))
                }
                setReturn(tag, width)
            }
            "RefreshAddress" -> {
                getAddressListData()
                if (addressSelectDialog != null) addressSelectDialog!!.xRefresher()
            }
            "RefreshOrderConfirm" -> {
                address = event.`object` as AddressListData.Data.Item
                setOrderData()
            }
            "EnjoyService" -> {
                setOneToTwo()
            }
        }
    }

    // Any answer to the location request loads nearby markers, whether or not permission was
    // granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            ConstSize.MY_PERMISSION_REQUEST_CODE -> {
                getNearbyList()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back from the settings screen restarts location updates.
        if (requestCode == ConstSize.SETTING_PERMISSION)
            mapLocation!!.startLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The location client and map view are released along with the screen; mapView's lifecycle
        // calls must mirror the activity's.
        mapLocation!!.onDestroy()
        mapView.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        MobclickAgent.onPause(this)
    }

    // First opens a pending order detail after a WeChat payment. Because && binds tighter than ||,
    // addresses reload either when a different non-empty user id is stored, or when the category
    // list is empty, the network is up and this is not the first resume.
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        MobclickAgent.onResume(this)
        if (isToOrderDetail) {
            isToOrderDetail = false
            OrderDetailActivity.startThis(getThis(), orderId)
        }
        if (SP.getAccountSP().getString(SP.userId).isNotEmpty() && userId != SP.getAccountSP().getString(SP.userId)
                || (listData.data.list.isEmpty() && NetWorkAvalible().isNetworkConnected(getThis()) && !isFirst)) {
            getAddressListData()
            userId = SP.getAccountSP().getString(SP.userId)
        }
        // Cleared after the first resume, so the resume that follows creation does not repeat the
        // address request made in initOnCreate.
        isFirst = false
    }

    private var checkVersion = false
    private var isFirst = true
    override fun onStart() {
        super.onStart()
        if (!checkVersion) {
        }
    }

    private var exitTime: Long = 0
    // Back is always consumed. A press more than exitPressWaitTime after the last one shows a hint
    // and records the time; a second press within that window exits. With a wait of W, presses at
    // 0 and W+1 both show the hint.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            L.d("[onKeyDown] BACK in MainActivity")

            if (System.currentTimeMillis() - exitTime > ConstSize.exitPressWaitTime) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    // A Snackbar is used from Lollipop on, a toast on older versions.
                    Snackbar.make(rlContent, getString(R.string.text_tap_one_more_exit), Snackbar.LENGTH_LONG).show()
                else
                    TS.show(getString(R.string.text_tap_one_more_exit))
                exitTime = System.currentTimeMillis()
                true
            } else {
                // 最后一页，双击退出
                TS.cancel()
                exitApplication()
                true
            }
        } else super.onKeyDown(keyCode, event)
    }
}
