/*
 * Carries a finished purchase to the trackers and moves it between components as a Parcelable. It
 * is written in a fixed field order and read back in the same order.
 */
package com.xd.sdk.payment.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * A completed purchase as the trackers report it.
 */
open class XDGPurchaseEventParametersBean(
    val orderID: String?,
    val productID: String?,
    val revenue: Double,
    val currency: String?,
    val quantity: String?
) : Parcelable {

    /**
     * Reads the fields in the same order that writeToParcel writes them: two strings, a double,
     * then two strings. If either side is reordered, values land in the wrong fields.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderID)
        parcel.writeString(productID)
        parcel.writeDouble(revenue)
        parcel.writeString(currency)
        parcel.writeString(quantity)
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Android finds a Parcelable's creator through this static field named CREATOR.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<XDGPurchaseEventParametersBean> = object : Parcelable.Creator<XDGPurchaseEventParametersBean> {
            override fun createFromParcel(parcel: Parcel): XDGPurchaseEventParametersBean {
                return XDGPurchaseEventParametersBean(parcel)
            }

            override fun newArray(size: Int): Array<XDGPurchaseEventParametersBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
