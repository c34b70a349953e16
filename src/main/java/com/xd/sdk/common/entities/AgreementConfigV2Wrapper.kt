/*
 * Display data for the agreement dialog, passed between components as a Parcelable. writeToParcel
 * writes seven strings and then the option list. The Parcel constructor reads them back in the
 * same order, so the two must change together, or every later field shifts. agreeAll is kept only
 * as allOptionsText.
 */
package com.xd.sdk.common.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * 协议弹窗展示用的数据：首次与非首次检查时取 AgreementConfigV2 的不同文案
 */
class AgreementConfigV2Wrapper(
    val agreementRegion: String?,
    val title: String?,
    val summary: String?,
    val prompt: String?,
    val agree: String?,
    val disagree: String?,
    agreeAll: String?,
    val options: List<AgreementOptionConfig>?
) : Parcelable {
    /**
     * 「全部同意」选项文本
     */
    val allOptionsText: String? = agreeAll

    /**
     * Reads in writeToParcel's order: region, title, summary, prompt, agree, disagree, then
     * allOptionsText into the agreeAll slot. The options list comes last.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.createTypedArrayList(AgreementOptionConfig)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(agreementRegion)
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeString(prompt)
        parcel.writeString(agree)
        parcel.writeString(disagree)
        // allOptionsText fills the seventh slot, which the Parcel constructor passes back in as
        // agreeAll.
        parcel.writeString(allOptionsText)
        // A null options list is written as length -1, and createTypedArrayList reads that back as
        // null rather than as an empty list.
        parcel.writeTypedList(options)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AgreementConfigV2Wrapper> {
        override fun createFromParcel(parcel: Parcel): AgreementConfigV2Wrapper = AgreementConfigV2Wrapper(parcel)

        override fun newArray(size: Int): Array<AgreementConfigV2Wrapper?> = arrayOfNulls(size)
    }
}
