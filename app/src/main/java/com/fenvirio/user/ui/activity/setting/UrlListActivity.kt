/*
 * Shows a fixed list of help topics; each row opens its article URL in WebViewActivity. The caller
 * picks the list through the "type" extra passed by startThis, and setData builds the entries
 * locally from BaseUtils URL constants and fixed titles. An XAdapter binds each title into a
 * ViewItem and attaches one click handler per holder. The list is handed to xRefresher with
 * pull-to-refresh turned off.
 */
package com.fenvirio.user.ui.activity.setting

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.fenvirio.user.R
import com.fenvirio.user.bean.UrlListData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.activity.photo.WebViewActivity
import com.fenvirio.user.ui.views.ViewItem
import com.fenvirio.user.utils.BaseUtils
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.base.XyBaseActivity
import com.drarerex.xylibrary.unit.ViewTypeUnit
import kotlinx.android.synthetic.main.activity_url_list.*

class UrlListActivity : BaseActivity() {

    companion object {
        fun startThis(activity: BaseActivity, type: Int) {
            activity.start(UrlListActivity::class.java,
                    object : XyBaseActivity.BaseIntent {
                        override fun setIntent(intent: Intent) {
                            // The "type" extra decides which topic list is shown; see setData.
                            intent.putExtra("type", type)
                        }
                    }
            )
        }
    }

    private var adapter: XAdapter<UrlListData>? = null

    override fun setActivityLayout() = R.layout.activity_url_list

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(appbar)

        // Defaults to 0 when the extra is missing, which selects the account topics in setData.
        val type = intent.getIntExtra("type", 0)

        adapter = object : XAdapter<UrlListData>(getThis()) {
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<UrlListData>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                // The `!!` assumes the adapter always passes a non-null list and holder.
                val item = dataList!![pos]
                (holder!!.getXItem(R.id.viItem) as ViewItem).apply {
                    setText(R.id.viTitle, item.title)
                }
            }

            override fun getViewTypeUnitForLayout(item: UrlListData?): ViewTypeUnit {
                // Every item uses the same view type 0 and item_url_list layout, so all rows look
                // alike.
                return ViewTypeUnit(0, R.layout.item_url_list)
            }

            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)

                // The click is set once per holder at creation, and the item is looked up with
                // getCurrentItem when tapped. A recycled row therefore opens the URL of the item
                // it shows now, not the one it first held.
                holder!!.setClick(R.id.llItem, View.OnClickListener {
                    WebViewActivity.startThis(getThis(), getCurrentItem(holder).url)
                })
            }
        }
        // The data is set before xRefresher.setup, so the adapter already holds its rows when the
        // refresher is attached.
        adapter!!.dataList = setData(type)

        xRefresher.setup(getThis(), adapter)
        // The list is built in code and never reloads, so swipe-to-refresh is turned off after
        // setup.
        xRefresher.swipeRefreshLayout.isEnabled = false
    }

    // Each entry pairs a BaseUtils URL with a fixed Chinese title. Only type 1 gives the seven
    // order and service topics; any other value, e.g. 0 or 2, gives the two account topics about
    // password and phone.
    private fun setData(type: Int): List<UrlListData> = ArrayList<UrlListData>().apply {
        if (type == 1) {
            add(UrlListData(BaseUtils.afterCancel, "取消订单会扣款吗"))
            add(UrlListData(BaseUtils.addAdress, "如何添加服务地址"))
            add(UrlListData(BaseUtils.serviceIntroduction, "如何下单享受服务"))
            add(UrlListData(BaseUtils.returnRefund, "退款什么时候到账"))
            add(UrlListData(BaseUtils.couponUse, "优惠券如何使用"))
            add(UrlListData(BaseUtils.reservationSuccess, "预约成功之后在哪查看"))
            add(UrlListData(BaseUtils.cancelOrder, "在APP上取消订单流程"))
        } else {
            add(UrlListData(BaseUtils.loginPassword, "登录密码忘记怎么办"))
            add(UrlListData(BaseUtils.changePhone, "如何修改绑定手机号"))
        }
    }
}
