/*
 * Models the address-list answer that fastjson parses through the JSONField names: an envelope
 * with code and msg, a Data holding the Item addresses, and each Item's list of Contact entries.
 * Item and Contact implement Parcelable by hand. writeToParcel writes the fields in a fixed order,
 * the Parcel constructor reads them back in that same order, and each CREATOR calls that
 * constructor. Booleans travel as the ints 1 and 0. An Item's contacts list is written with
 * writeTypedList and rebuilt through Contact.CREATOR, so changes to the two classes must be made
 * together.
 */
package com.fenvirio.user.bean

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.annotation.JSONField

/**
 * 地址列表。Every field has a default, so absent keys still yield an object. Item and Contact
 * are Parcelable so an address can travel in an Intent (AddAddressActivity).
 */
data class AddressListData(
    @JSONField(name = "code") var code: Int = 0,
    @JSONField(name = "msg") var msg: String = "",
    @JSONField(name = "data") var data: Data = Data()
) {
    data class Data(
        @JSONField(name = "list") var list: MutableList<Item> = mutableListOf()
    ) {
        /**
         * addStatus 1: outside the service area. addressLocation is "lng,lat". isSelect is local
         * state for the selection dialog.
         */
        data class Item(
            @JSONField(name = "id") var id: Int = 0,
            @JSONField(name = "addStatus") var addStatus: Int = 0,
            @JSONField(name = "isSelect") var isSelect: Boolean = false,
            @JSONField(name = "isDefault") var isDefault: Boolean = false,
            @JSONField(name = "addressBasic") var addressBasic: String = "",
            @JSONField(name = "addressDetails") var addressDetails: String = "",
            @JSONField(name = "addressLocation") var addressLocation: String = "",
            @JSONField(name = "contacts") var contacts: List<Contact> = listOf()
        ) : Parcelable {
            /**
             * Reads must follow the field order of writeToParcel.
             */
            constructor(source: Parcel) : this(
                source.readInt(),
                source.readInt(),
                source.readInt() == 1,
                source.readInt() == 1,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.createTypedArrayList(Contact.CREATOR)!!
            )

            /**
             * Nothing written holds a file descriptor, so the contents mask is 0.
             */
            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
                writeInt(id)
                writeInt(addStatus)
                // The two flags are stored as 1 or 0, and the Parcel constructor turns them back
                // into booleans with == 1.
                writeInt(if (isSelect) 1 else 0)
                writeInt(if (isDefault) 1 else 0)
                // The reading side unwraps each string with !!, so a null written here would throw
                // when the parcel is read back.
                writeString(addressBasic)
                writeString(addressDetails)
                writeString(addressLocation)
                // Each contact is written through its own writeToParcel, and the reader rebuilds
                // the list with createTypedArrayList(Contact.CREATOR).
                writeTypedList(contacts)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
                    // Android calls this to rebuild an Item from a parcel, and it hands the work
                    // to the Parcel constructor.
                    override fun createFromParcel(source: Parcel): Item = Item(source)
                    override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
                }
            }
        }

        /**
         * 联系人。gender 1 男 0 女; isDefault marks the contact shown for the address.
         */
        data class Contact(
            @JSONField(name = "id") var id: Int = 0,
            @JSONField(name = "addressName") var addressName: String = "",
            @JSONField(name = "addressPhone") var addressPhone: String = "",
            @JSONField(name = "gender") var gender: Int = 1,
            @JSONField(name = "isDefault") var isDefault: Boolean = false
        ) : Parcelable {
            /**
             * Reads id, name, phone, gender and isDefault in exactly the order writeToParcel
             * writes them. If a read is moved or dropped, every later field would shift.
             */
            constructor(source: Parcel) : this(
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt() == 1
            )

            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
                writeInt(id)
                writeString(addressName)
                writeString(addressPhone)
                writeInt(gender)
                writeInt(if (isDefault) 1 else 0)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Contact> = object : Parcelable.Creator<Contact> {
                    override fun createFromParcel(source: Parcel): Contact = Contact(source)
                    override fun newArray(size: Int): Array<Contact?> = arrayOfNulls(size)
                }
            }
        }
    }
}
