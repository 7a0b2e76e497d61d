/*
 * Shows a paged list of campaign entries loaded from the messageActivity endpoint; tapping a row
 * opens its url in WebViewActivity. The adapter renders every row with one layout, showing the
 * formatted begin time and cover image. The refresher is given the adapter, then load-more and a
 * request that returns the URL and parses each response into NewCampaignData. Only after that
 * setup does refresh() start the first load.
 */
package com.fenvirio.user.ui.activity.me

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.NewCampaignData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.activity.photo.WebViewActivity
import com.fenvirio.user.ui.views.date.DateUtils
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher

class NewCampaignActivity: BaseActivity() {

    override fun setActivityLayout(): Int = R.layout.layout_appbar_refresher

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById<AppBarLayout>(R.id.appbar))

        val adapter = object :XAdapter<NewCampaignData.Data.Item>(getThis()){
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                holder!!
                        .setClick(R.id.llItem,View.OnClickListener {

                            // The item is looked up from the holder at click time, not captured at
                            // creation, so a recycled holder opens the entry it currently shows.
                            WebViewActivity.startThis(getThis()!!,getCurrentItem(holder).url)
                        })
            }

            // Binding shows the begin time formatted to minutes and loads the cover picture.
            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<NewCampaignData.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                // pos indexes the adapter's own list, so it is within dataList's bounds whenever
                // the adapter calls this.
                val item = dataList!![pos]

                holder.run {
                    this!!
                            .setText(R.id.tvTime,DateUtils().timeDateToMinuteOne(item.beginTime))
                            .setImageUrl(R.id.ivPic,Api.ImageParser(item.coverPicture))
                }
            }

            override fun getViewTypeUnitForLayout(item: NewCampaignData.Data.Item?): ViewTypeUnit {
                // Every item maps to view type 0 with item_new_campaign, so the list has a single
                // row type.
                return ViewTypeUnit(0,R.layout.item_new_campaign)
            }
        }


        // setup, setLoadMore and setRefreshRequest are chained on the same refresher, and all of
        // them must come before the refresh() call below.
        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(),adapter)
                .setLoadMore()
                .setRefreshRequest(object : RefreshRequest<NewCampaignData.Data.Item>() {
                    override fun setRequestParamsReturnUrl(params: Param?): String {
                        // Only the URL is supplied; params is left unchanged, so no extra query
                        // fields are added here.
                        return Api.api().messageActivity
                    }

                    override fun setListData(json: JSONObject?): List<NewCampaignData.Data.Item> {
                        // The JSONObject is turned back into text and parsed into the
                        // NewCampaignData bean; the rows come from its data.list.
                        val newCampaignData = JSON.parseObject(json.toString(), NewCampaignData::class.java)
                        return newCampaignData.data.list
                    }
                })

        // This starts the first load; without it the list stays empty, because nothing else here
        // triggers a request.
        findViewById<XRefresher>(R.id.xRefresher).refresh()


    }

    companion object {
        fun startThis(activity: BaseActivity) {
            activity.start(NewCampaignActivity::class.java)
        }
    }
}
