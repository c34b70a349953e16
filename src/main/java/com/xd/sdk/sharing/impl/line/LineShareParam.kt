/*
 * Carries LINE share data, adding a link URL to the common AbsShareParam fields. It is built
 * through Builder or rebuilt from a Parcel through CREATOR. LineShareImpl reads linkUrl alongside
 * imageUrl and contentText to choose what it sends.
 */
package com.xd.sdk.sharing.impl.line

import android.os.Parcel
import android.os.Parcelable

import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

import kotlin.jvm.JvmStatic

class LineShareParam : AbsShareParam<LineShareParam, LineShareParam.Builder> {
    val linkUrl: String?

    private constructor(builder: Builder): super(builder) {
        this.linkUrl = builder.linkUrl
    }

    /**
     * Reads the base fields via super and then linkUrl, matching the order in which writeToParcel
     * writes them.
     */
    constructor(source: Parcel): super(source) {
        this.linkUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay after super.writeToParcel so it lines up with the Parcel constructor's read
        // order.
        dest.writeString(this.linkUrl)
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.Line


    override fun describeContents(): Int {
        return 0
    }
    class Builder: AbsShareParam.Builder<LineShareParam, Builder>() {
        internal var linkUrl: String? = null

        fun setLinkUrl(linkUrl: String?): Builder {
            this.linkUrl = linkUrl
            return this
        }
        override fun build(): LineShareParam {
            return LineShareParam(this)
        }

        /**
         * A null model returns this builder unchanged. Otherwise the base fields are copied first,
         * then linkUrl.
         */
        override fun readFrom(model: LineShareParam?): Builder {
            return model?.let {
                super.readFrom(it)
                    .setLinkUrl(model.linkUrl)
            } ?: this
        }
    }
    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<LineShareParam> {
            override fun createFromParcel(source: Parcel): LineShareParam {
                return LineShareParam(source)
            }

            override fun newArray(size: Int): Array<LineShareParam?> {
                return arrayOfNulls(size)
            }
        }
    }
}
