/*
 * Immutable share parameters for Xiaohongshu, adding a video URL and a title to the inherited
 * fields, such as the image URL and content text, that XhsShareImpl reads. It is built through
 * Builder or restored from a Parcel by CREATOR, and platform marks it as SharePlatformType.XHS.
 */
package com.xd.sdk.sharing.impl.xhs

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

/**
 * 小红书分享参数
 */
class XhsShareParam : AbsShareParam<XhsShareParam, XhsShareParam.Builder> {

    /** 视频地址  */
    val videoUrl: String?

    /** 标题  */
    val title: String?

    private constructor(builder: Builder) : super(builder) {
        this.videoUrl = builder.videoUrl
        this.title = builder.title
    }

    /**
     * Must read in the order writeToParcel writes: base fields first, then videoUrl, then title.
     */
    constructor(source: Parcel) : super(source) {
        videoUrl = source.readString()
        title = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(videoUrl)
        dest.writeString(title)
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.XHS

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Both fields start null and the setters accept null, so an unset video or title is passed on
     * as null; build checks neither.
     */
    class Builder : AbsShareParam.Builder<XhsShareParam, Builder>() {
        internal var videoUrl: String? = null
        internal var title: String? = null

        fun setVideoUrl(videoPath: String?): Builder {
            this.videoUrl = videoPath
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        override fun build(): XhsShareParam {
            return XhsShareParam(this)
        }

        /**
         * A null model returns the builder unchanged; otherwise base fields are copied before
         * videoUrl and title.
         */
        override fun readFrom(model: XhsShareParam?): Builder {
            if (model == null) {
                return this
            }
            return super.readFrom(model)
                .setVideoUrl(model.videoUrl)
                .setTitle(model.title)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<XhsShareParam> = object : Parcelable.Creator<XhsShareParam> {
            override fun createFromParcel(source: Parcel): XhsShareParam {
                return XhsShareParam(source)
            }

            override fun newArray(size: Int): Array<XhsShareParam?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
