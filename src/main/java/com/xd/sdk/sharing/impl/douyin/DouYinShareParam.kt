/*
 * Douyin share parameters: the common AbsShareParam fields plus an optional videoUrl. They are
 * built through Builder and passed between components as a Parcelable. The parcel constructor
 * reads videoUrl after the superclass fields, matching writeToParcel, so the two orders must stay
 * in step.
 */
package com.xd.sdk.sharing.impl.douyin

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

class DouYinShareParam: AbsShareParam<DouYinShareParam, DouYinShareParam.Builder> {

    val videoUrl: String? // 视频地址

    private constructor(builder: Builder) : super(builder) {
        videoUrl = builder.videoUrl
    }

    constructor(source: Parcel) : super(source) {
        // Must read in the same position writeToParcel writes, right after the superclass data.
        videoUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(videoUrl)
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.DouYin

    override fun describeContents(): Int {
        return 0
    }

    class Builder : AbsShareParam.Builder<DouYinShareParam, Builder>() {

        internal var videoUrl: String? = null

        fun setVideoUrl(videoPath : String?): Builder {
            videoUrl = videoPath
            return this
        }

        override fun build(): DouYinShareParam {
            return DouYinShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged; otherwise the base fields are copied first,
         * then videoUrl.
         */
        override fun readFrom(model: DouYinShareParam?): Builder {
            if (model == null) {
                return this
            }

            return super.readFrom(model)
                .setVideoUrl(model.videoUrl)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }

        @JvmField
        val CREATOR : Parcelable.Creator<DouYinShareParam> = object : Parcelable.Creator<DouYinShareParam> {
            override fun createFromParcel(source: Parcel): DouYinShareParam {
                return DouYinShareParam(source)
            }

            override fun newArray(size: Int): Array<DouYinShareParam?> {
                return arrayOfNulls(size)
            }
        }
    }
}
