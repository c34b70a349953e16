/*
 * An agreement checkbox that can travel in a Parcel. Its two booleans are written as ints, 1 for
 * true and 0 for false. isSelected is the only mutable field, and it is parcelled too, so a ticked
 * box stays ticked after the object is recreated.
 */
package com.xd.sdk.common.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * 协议弹窗中的勾选项
 *
 * @param required 是否必须勾选
 * @param title 选项文本，可为 HTML
 * @param name 选项标识
 */
data class AgreementOptionConfig(
    val required: Boolean,
    val title: String?,
    val name: String?,
    var isSelected: Boolean = false
) : Parcelable {
    /**
     * Reads back in write order: required, title, name, isSelected. Any int other than 1 reads as
     * false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() == 1, parcel.readString(), parcel.readString(), parcel.readInt() == 1
    )

    /**
     * The write order here must match the Parcel constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (required) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AgreementOptionConfig> {
        override fun createFromParcel(parcel: Parcel): AgreementOptionConfig = AgreementOptionConfig(parcel)

        override fun newArray(size: Int): Array<AgreementOptionConfig?> = arrayOfNulls(size)
    }
}
