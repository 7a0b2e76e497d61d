/*
 * Carries one order's category, price, duration and start time, read from JSON by fastjson and
 * flattened into a Parcel as six strings. writeToParcel writes the strings in constructor order,
 * and the Parcel constructor reads them back in that same order, so both must change together.
 */
package com.fenvirio.user.bean

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.annotation.JSONField
import kotlin.jvm.JvmField

/**
 * 订单数据
 */
data class OrderData(
    @JSONField(name = "categoryId")
    var categoryId: String = "",
    @JSONField(name = "categoryName")
    var categoryName: String = "",
    @JSONField(name = "price")
    var price: String = "",
    @JSONField(name = "ordertimeTLength")
    var ordertimeTLength: String = "1",
    @JSONField(name = "categoryDescUrl")
    var categoryDescUrl: String = "",
    @JSONField(name = "orderStartTime")
    var orderStartTime: String = "",
) : Parcelable {
    /**
     * Each readString result is asserted non-null with !!, which matches the non-null strings that
     * writeToParcel writes.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(categoryId)
        writeString(categoryName)
        writeString(price)
        writeString(ordertimeTLength)
        writeString(categoryDescUrl)
        writeString(orderStartTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderData> = object : Parcelable.Creator<OrderData> {
            override fun createFromParcel(source: Parcel): OrderData = OrderData(source)
            // Returns an array of size null slots for the framework to fill.
            override fun newArray(size: Int): Array<OrderData?> = arrayOfNulls(size)
        }
    }
}
