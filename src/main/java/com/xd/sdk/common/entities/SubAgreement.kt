/*
 * Pairs an agreement type with its display URL and makes the pair Parcelable so it can be written
 * to and read from a Parcel.
 */
package com.xd.sdk.common.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * 子扩展协议数据
 *
 * @param type 协议类型
 * @param url 对应展示协议Url
 */
data class SubAgreement(
        val type: String?,
        val url: String?
) : Parcelable {
    /**
     * Reads type then url, matching the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<SubAgreement> {
        override fun createFromParcel(parcel: Parcel): SubAgreement {
            return SubAgreement(parcel)
        }

        override fun newArray(size: Int): Array<SubAgreement?> {
            return arrayOfNulls(size)
        }
    }

}
