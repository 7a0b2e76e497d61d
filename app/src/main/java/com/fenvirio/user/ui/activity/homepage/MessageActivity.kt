/*
 * Shows a paged, filterable list of messages that the XRefresher loads from the messageDetail
 * endpoint. The refresher's request hook sends messageType, and setListData unpacks the JSON
 * embedded in each item's messageFormat into url and addressUrl. Tapping the title opens a type
 * dialog, which sets messageType and the title, then refreshes with the new filter. Type 2 items
 * show an image instead of text and open a web view when tapped.
 */
package com.fenvirio.user.ui.activity.homepage

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenvirio.user.Api
import com.fenvirio.user.R
import com.fenvirio.user.bean.MessageListData
import com.fenvirio.user.bean.MessageUrlData
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.ui.activity.photo.WebViewActivity
import com.fenvirio.user.ui.dialogs.MessageTypeSelectDialog
import com.fenvirio.user.ui.views.date.DateUtils
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.okHttp.Param
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.RefreshRequest
import com.drarerex.xylibrary.xRefresher.XRefresher

class MessageActivity : BaseActivity() {

    override fun setActivityLayout(): Int = R.layout.activity_message

    private var adapter: XAdapter<MessageListData.Data.Item>? = null
    /**
     * Sent with every page request. An empty value fetches every type, and the dialog maps choices
     * 2, 3 and 4 to "2", "0" and "1".
     */
    var messageType = ""
    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))

        adapter = object : XAdapter<MessageListData.Data.Item>(getThis()) {
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                holder!!.setClick(R.id.llItem, View.OnClickListener {
                    // Only type 2 items react to a tap, opening the addressUrl taken from
                    // messageFormat.
                    if (getCurrentItem(holder).messageType == 2) {
                        WebViewActivity.startThis(getThis(), getCurrentItem(holder).addressUrl)
                    }
                })
            }

            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<MessageListData.Data.Item>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!![pos]
                // An empty messageTypeName falls back to the newActivity string.
                holder!!.setText(R.id.tvType,
                        if (item.messageTypeName.isNotEmpty()) item.messageTypeName else getString(R.string.newActivity))
                        .setText(R.id.tvMessageContent, item.messageContent)
                        .setText(R.id.tvTime,  DateUtils().timeDateToMinuteOne(item.createTime))
                        .setImageUrl(R.id.ivImage, Api.ImageParser(item.url))
                        .setVisibility(R.id.tvMessageContent,if (item.messageType == 2) View.GONE else View.VISIBLE)
                        .setVisibility(R.id.ivImage,if (item.messageType == 2) View.VISIBLE else View.GONE)
            }

            override fun getViewTypeUnitForLayout(item: MessageListData.Data.Item?): ViewTypeUnit {
                return ViewTypeUnit(0, R.layout.item_message)
            }
        }

        // setLoadMore turns on paging, and the refresher calls setRequestParamsReturnUrl for each
        // request and setListData on each response.
        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(), adapter).setLoadMore().setRefreshRequest(object : RefreshRequest<MessageListData.Data.Item>() {
            override fun setListData(json: JSONObject?): List<MessageListData.Data.Item> {
                val message = JSON.parseObject(json.toString(), MessageListData::class.java)
                message.data.list.forEach {
                    // messageFormat is a JSON string. All backslashes and newlines are stripped
                    // before parsing, so {\"imageUrl\":\"a\"} becomes {"imageUrl":"a"}.
                    if (it.messageFormat.isNotEmpty()) {
                        val data = JSON.parseObject(it.messageFormat.replace("\\","").replace("\n",""),MessageUrlData::class.java)
                        it.url = data.imageUrl
                        it.addressUrl = data.addressUrl
                    }
                }
                return message.data.list
            }

            override fun setRequestParamsReturnUrl(params: Param?): String {
                params!!.add("messageType", messageType)
                return Api.api().messageDetail
            }
        })
        findViewById<XRefresher>(R.id.xRefresher).refresh()
        setListener()
    }
    private fun setListener(){
        // The click lambda captures this local, so the dialog opens preselected on the last
        // choice; it starts at 1, meaning all messages.
        var mType = 1
        findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            MessageTypeSelectDialog(getThis(),mType,object : MessageTypeSelectDialog.getSelectType{
                override fun selectType(type: Int) {
                    mType = type
                    when (type) {
                        1 -> {
                            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.allMessage)
                            messageType = ""
                        }
                        2 -> {
                            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.newActivity)
                            messageType = "2"
                        }
                        3 -> {
                            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.systemMessage)
                            messageType = "0"
                        }
                        4 ->{
                            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.orderMessage)
                            messageType = "1"
                        }
                    }
                    // The reload reads messageType again through setRequestParamsReturnUrl, so the
                    // new filter applies.
                    findViewById<XRefresher>(R.id.xRefresher).refresh()
                }
            })
        }
    }


    companion object{
        /**
         * Opens this screen through BaseActivity.start with no extras.
         */
        fun startThis(activity: BaseActivity){
            activity.start(MessageActivity::class.java)

        }
    }
}
