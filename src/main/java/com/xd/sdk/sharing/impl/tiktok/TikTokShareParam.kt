/*
 * Carries TikTok share input: the base AbsShareParam fields plus an optional video path. Instances
 * are created through Builder or restored from a Parcel by CREATOR.
 */
package com.xd.sdk.sharing.impl.tiktok

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

class TikTokShareParam: AbsShareParam<TikTokShareParam, TikTokShareParam.Builder> {

    /**
     * When null or empty, TikTokShareImpl uses the image sources instead.
     */
    private val videoUrl: String?

    private constructor(builder: Builder): super(builder) {
        videoUrl = builder.videoUrl
    }

    /**
     * Reads the base fields first, then the video path, matching the order writeToParcel writes
     * them.
     */
    constructor(source: Parcel): super(source) {
        videoUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(videoUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.TikTok

    fun getVideoUrl(): String? {
        return videoUrl
    }

    class Builder: AbsShareParam.Builder<TikTokShareParam, Builder>() {
        internal var videoUrl: String? = null

        fun setVideoUrl(videoPath: String?): Builder {
            videoUrl = videoPath
            return this
        }

        override fun build(): TikTokShareParam {
            return TikTokShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged. Otherwise the base fields are copied first,
         * then the video path.
         */
        override fun readFrom(model: TikTokShareParam?): Builder {
            return if (model == null) {
                this
            } else super.readFrom(model)
                .setVideoUrl(model.getVideoUrl())
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TikTokShareParam> = object : Parcelable.Creator<TikTokShareParam> {
            override fun createFromParcel(source: Parcel): TikTokShareParam {
                return TikTokShareParam(source)
            }

            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<TikTokShareParam?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
