/*
 * Share parameters for Twitter: the common fields of AbsShareParam plus an optional link URL,
 * built through Builder and passed between components as a Parcelable. The parcel constructor and
 * writeToParcel must keep the same field order, with the base fields first and then linkUrl.
 */
package com.xd.sdk.sharing.impl.twitter

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

class TwitterShareParam : AbsShareParam<TwitterShareParam, TwitterShareParam.Builder> {

    val linkUrl: String?

    private constructor(builder: TwitterShareParam.Builder) : super(builder) {
        linkUrl = builder.linkUrl
    }

    /**
     * Reads linkUrl after the base fields, matching the write order in writeToParcel.
     */
    constructor(source: Parcel) : super(source) {
        linkUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(linkUrl)
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.Twitter

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TwitterShareParam> {
            override fun createFromParcel(source: Parcel): TwitterShareParam = TwitterShareParam(source)

            override fun newArray(size: Int): Array<TwitterShareParam?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * Builder for [TwitterShareParam]
     */
    class Builder : AbsShareParam.Builder<TwitterShareParam, Builder>() {
        internal var linkUrl: String? = null

        fun setLinkUrl(linkUrl: String?): Builder {
            this.linkUrl = linkUrl
            return this
        }

        override fun build(): TwitterShareParam {
            return TwitterShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged; otherwise the base fields are copied first,
         * then linkUrl.
         */
        override fun readFrom(model: TwitterShareParam?): Builder {
            return if (model == null) this else super.readFrom(model)
                .setLinkUrl(model.linkUrl)
        }
    }
}
