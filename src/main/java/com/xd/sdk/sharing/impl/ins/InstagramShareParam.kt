/*
 * Holds the input for an Instagram share: the base parameters plus an optional videoUrl, built
 * through Builder or restored from a Parcel through CREATOR. platform reports Instagram, which
 * InstagramShareImpl passes to its installed-app check.
 */
package com.xd.sdk.sharing.impl.ins

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

/**
 * - description: 分享到 Instagram
 */
class InstagramShareParam : AbsShareParam<InstagramShareParam, InstagramShareParam.Builder> {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmField
        val CREATOR: Parcelable.Creator<InstagramShareParam> = object : Parcelable.Creator<InstagramShareParam> {
            override fun createFromParcel(parcel: Parcel): InstagramShareParam {
                return InstagramShareParam(parcel)
            }

            override fun newArray(size: Int): Array<InstagramShareParam?> {
                return arrayOfNulls(size)
            }
        }
    }

    val videoUrl: String?

    private constructor(builder: Builder) : super(builder) {
        this.videoUrl = builder.videoUrl
    }

    /**
     * Reads the base fields before videoUrl, which matches writeToParcel writing super's fields
     * first; changing either order would misalign every field read back.
     */
    constructor(source: Parcel) : super(source) {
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
        get() = SharePlatformType.Instagram

    class Builder : AbsShareParam.Builder<InstagramShareParam, Builder>() {
        internal var videoUrl: String? = null

        /**
         * Returns the same builder so calls can be chained; a null or empty value leaves the image
         * sources to decide the media.
         */
        fun setVideoUrl(videoUrl: String?) = apply { this.videoUrl = videoUrl }

        override fun build(): InstagramShareParam {
            return InstagramShareParam(this)
        }

    }
}
