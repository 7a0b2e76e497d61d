/*
 * Lets the user search for a place by keyword with the AMap POI search and send the chosen result
 * back. Text typed into the search field, or the keyboard's search action, calls searchAddress,
 * which starts an asynchronous query. The query's callback fills dataList in place and refreshes
 * the adapter that displays that same list. Tapping a row posts the PoiItem as the
 * "backSelectAddress" event and closes the activity. The poiSearch field always holds the newest
 * query, so the callback can ignore results from older ones.
 */
package com.fenvirio.user.ui.activity.address

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.fenvirio.user.R
import com.fenvirio.user.extend.BaseActivity
import com.fenvirio.user.extend.XAdapter
import com.fenvirio.user.interfacese.TextChangedListener
import com.fenvirio.user.ui.dialogs.ChangeLocationDialog
import com.fenvirio.user.ui.views.XItem
import com.fenvirio.user.utils.Methods
import com.drarerex.xylibrary.adapter.CustomHolder
import com.drarerex.xylibrary.unit.ViewTypeUnit
import com.drarerex.xylibrary.xRefresher.XRefresher

class AddressSelectActivity : BaseActivity() {
    override fun setActivityLayout(): Int = R.layout.activity_address_select

    /**
     * Replaced on every search; onPoiSearched compares its captured search with this field to drop
     * responses from superseded queries.
     */
    private var poiSearch: PoiSearch? = null
    private var selectAdapter: XAdapter<PoiItem>? = null
    /**
     * The adapter is given this same list instance, and searchAddress clears and refills it before
     * notifying, so the list must not be reassigned.
     */
    private var dataList = mutableListOf<PoiItem>()

    override fun initOnCreate(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        hideAppBarShadow(findViewById(R.id.appbar))

        selectAdapter = object : XAdapter<PoiItem>(getThis()){
            override fun creatingHolder(holder: CustomHolder?, viewTypeUnit: ViewTypeUnit?) {
                super.creatingHolder(holder, viewTypeUnit)
                // The selected PoiItem leaves the screen only as the payload of the
                // "backSelectAddress" event, and finish() runs right after posting it.
                holder!!.setClick(R.id.llItem,View.OnClickListener {
                    postEvent("backSelectAddress",getCurrentItem(holder))
                    finish()
                })
            }

            override fun bindingHolder(holder: CustomHolder?, dataList: MutableList<PoiItem>?, pos: Int) {
                super.bindingHolder(holder, dataList, pos)
                val item = dataList!![pos]
                // Province, city, adName and snippet are joined with no separators into one detail
                // line.
                holder!!.setText(R.id.tvAddressTitle,item.title)
                        .setText(R.id.tvAddressDetail,"${item.provinceName}${item.cityName}${item.adName}${item.snippet}")
            }

            override fun getViewTypeUnitForLayout(item: PoiItem?): ViewTypeUnit {
                // Every row uses the same item_search layout under view type 0.
                return ViewTypeUnit(0,R.layout.item_search)
            }
        }
        selectAdapter!!.dataList = dataList
        findViewById<XRefresher>(R.id.xRefresher).setup(getThis(),selectAdapter)
        // Pull-to-refresh is switched off because the list is filled only by searches.
        findViewById<XRefresher>(R.id.xRefresher).swipeRefreshLayout.isEnabled = false

        setListener()
    }

    private fun setListener(){
        findViewById<XItem>(R.id.xiSearch).getView<EditText>(R.id.et).addTextChangedListener(object : TextChangedListener() {
            override fun afterTextChange(s: Editable) {
                // Each non-empty change starts a new search. Clearing the field only keeps the
                // focus on it and leaves the last results on screen.
                if (s.isNotEmpty()) {
                    searchAddress(s.toString())
                } else {
                    getFocusable(findViewById<XItem>(R.id.xiSearch).getView<EditText>(R.id.et),true)
                }
            }
        })
        findViewById<XItem>(R.id.xiSearch).getView<EditText>(R.id.et).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard's search action or the Enter key triggers a search; returning false
                // lets the editor keep its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchAddress(findViewById<XItem>(R.id.xiSearch).getEditText(true))
                }
                return false
            }
        })

        findViewById<XItem>(R.id.xiSearch).getView<TextView>(R.id.tvTitle).setOnClickListener {
            // Tapping the title opens the location dialog; this activity does nothing with its
            // outcome.
            ChangeLocationDialog(getThis())
        }


        findViewById<XRefresher>(R.id.xRefresher).recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only a positive dy (content scrolling up) while isSoftShowing reports a keyboard
                // calls Methods.getFocusable.
                if (dy > 0 && isSoftShowing()) {
                    Methods.getFocusable(getThis())
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // Gives the search field focus as soon as the screen opens.
        getFocusable(findViewById<XItem>(R.id.xiSearch).getView<EditText>(R.id.et),true)
    }


    /**
     * Any gap between the decor view's height and the visible frame's bottom counts as a keyboard;
     * for example, a height of 1920 and a bottom of 1100 gives true, while 1920 and 1920 give
     * false.
     */
    private fun isSoftShowing(): Boolean {
        //获取当前屏幕的高度
        val screenHeight = window.decorView.height
        //当前界面最大的可视区域（除去软键盘）
        val rect = Rect()
        //获取当前界面可视部分
        window.decorView.getWindowVisibleDisplayFrame(rect)
        //获取屏幕的高度和当前界面最大可视高度的差值，便是软键盘高度
        return screenHeight - rect.bottom != 0
    }

    /**
     * Sets both focus flags before calling requestFocus, since a view that cannot take focus
     * ignores the request.
     */
    private fun getFocusable(editText: EditText, focusable: Boolean) {
        editText.isFocusable = focusable
        editText.isFocusableInTouchMode = focusable
        editText.requestFocus()
    }

    private fun searchAddress(searchText : String){
        // Keyword, type term and city come from the text and two string resources. Only page 1
        // with 6 items is requested, so at most six results appear and no more pages are loaded.
        val query = PoiSearch.Query(searchText, getString(R.string.addressTerm),getString(R.string.shenZhen))
        query.pageSize = 6
        query.pageNum = 1
        poiSearch = PoiSearch(getThis(), query)
        // This local copy is captured by the listener and compared by identity with the field when
        // results arrive.
        val search = poiSearch
        poiSearch?.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener{
            override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {

            }

            // Each result replaces the whole list rather than appending; only the latest search
            // may, so a slower earlier one cannot overwrite newer results. A null result or null
            // pois leaves the list empty.
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                if (searchText.isNotEmpty() && search === poiSearch) {
                    dataList.clear()
                    result?.pois?.forEach {
                        dataList.add(it)
                    }
                    selectAdapter?.notifyDataSetChanged()
                }
            }

        })
        // Returns at once; results arrive later through onPoiSearched.
        poiSearch?.searchPOIAsyn()
    }

    companion object{
        /**
         * Opens this screen through BaseActivity.start with no extras.
         */
        fun startThis(activity: BaseActivity){
            activity.start(AddressSelectActivity::class.java)
        }
    }

}
