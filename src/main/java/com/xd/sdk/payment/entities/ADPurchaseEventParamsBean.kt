/*
 * A purchase report that extends the base purchase event parameters with a product name and a
 * payment channel, and can travel through an Android Parcel. The parcel constructor and
 * writeToParcel must handle fields in the same order: the base class fields first, then
 * productName, then paymentChannel.
 */
package com.xd.sdk.payment.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * 支付情况上报
 */
class ADPurchaseEventParamsBean : XDGPurchaseEventParametersBean {
    var productName: String
    var paymentChannel: String

    constructor(
        orderID: String,
        productID: String,
        revenue: Double,
        currency: String,
        quantity: String,
        productName: String,
        paymentChannel: String
    ) : super(orderID, productID, revenue, currency, quantity) {
        this.productName = productName
        this.paymentChannel = paymentChannel
    }

    /**
     * Fields are read back in the order writeToParcel writes them, so the order in both places
     * must stay the same.
     */
    constructor(parcel: Parcel) : super(parcel) {
        // A null string read from the parcel becomes an empty string, so both fields are never
        // null after unparceling.
        productName = parcel.readString() ?: ""
        paymentChannel = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The base class fields go first because the parcel constructor reads them first through
        // super(parcel).
        super.writeToParcel(parcel, flags)
        parcel.writeString(productName)
        parcel.writeString(paymentChannel)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR, which is the field Android looks up to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ADPurchaseEventParamsBean> {
        override fun createFromParcel(parcel: Parcel): ADPurchaseEventParamsBean {
            return ADPurchaseEventParamsBean(parcel)
        }

        override fun newArray(size: Int): Array<ADPurchaseEventParamsBean?> {
            return arrayOfNulls(size)
        }
    }
}
