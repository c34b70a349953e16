/*
 * Carries Facebook share parameters, adding a video path, a link and a link summary to the base
 * parameters. Instances come from Builder, which can copy an existing one through readFrom, or
 * from a Parcel, where the three strings follow the base fields in the same order writeToParcel
 * writes them.
 */
package com.xd.sdk.sharing.impl.facebook

import android.os.Parcel
import android.os.Parcelable

import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

class FacebookShareParam : AbsShareParam<FacebookShareParam, FacebookShareParam.Builder> {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookShareParam> =
            object : Parcelable.Creator<FacebookShareParam> {
                override fun createFromParcel(source: Parcel): FacebookShareParam {
                    return FacebookShareParam(source)
                }

                override fun newArray(size: Int): Array<FacebookShareParam?> {
                    return arrayOfNulls(size)
                }
            }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    val videoUrl: String?
    val linkUrl: String?
    val linkSummary: String?

    private constructor(builder: Builder) : super(builder) {
        videoUrl = builder.videoUrl
        linkUrl = builder.linkUrl
        linkSummary = builder.linkSummary
    }

    /**
     * Reads happen after the base constructor and in write order; changing the order in one place
     * without the other would shift every field.
     */
    constructor(source: Parcel) : super(source) {
        videoUrl = source.readString()
        linkUrl = source.readString()
        linkSummary = source.readString()
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.Facebook

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(videoUrl)
        dest.writeString(linkUrl)
        dest.writeString(linkSummary)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are internal so the private constructor can read them directly.
     */
    class Builder : AbsShareParam.Builder<FacebookShareParam, Builder>() {
        internal var videoUrl: String? = null
        internal var linkUrl: String? = null
        internal var linkSummary: String? = null

        /**
         * The argument is stored as videoUrl; doShare resolves it through a media uri.
         */
        fun setVideoUrl(videoPath: String?) = apply { this.videoUrl = videoPath }

        fun setLinkUrl(linkUrl: String?) = apply { this.linkUrl = linkUrl }

        fun setLinkSummary(linkSummary: String?) = apply { this.linkSummary = linkSummary }

        override fun build(): FacebookShareParam {
            return FacebookShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged; otherwise the base fields are copied first,
         * then the three Facebook fields.
         */
        override fun readFrom(model: FacebookShareParam?): Builder {
            return model?.run {
                super.readFrom(this).setVideoUrl(this.videoUrl)
                    .setLinkUrl(this.linkUrl).setLinkSummary(this.linkSummary)
            } ?: this
        }
    }
}
