/*
 * Carries KuaiShou share data on top of the common AbsShareParam fields: a video URL and a tag
 * list. It is built through Builder or rebuilt from a Parcel through CREATOR. The Parcel
 * constructor and writeToParcel both handle the base fields first, then videoUrl, then tags, so
 * the two must keep the same order.
 */
package com.xd.sdk.sharing.impl.kwai

import android.os.Parcel
import android.os.Parcelable

import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

import kotlin.jvm.JvmStatic

class KuaiShouShareParam : AbsShareParam<KuaiShouShareParam, KuaiShouShareParam.Builder> {
    val videoUrl: String?
    val tags: List<String>?

    private constructor(builder: Builder): super(builder) {
        this.videoUrl = builder.videoUrl
        this.tags = builder.tags
    }

    /**
     * Reads in the same order writeToParcel writes: base fields via super, then videoUrl, then
     * tags. A null list written by writeStringList comes back as null here.
     */
    constructor(source: Parcel): super(source) {
        this.videoUrl = source.readString()
        this.tags = source.createStringArrayList()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.apply {
            writeString(this@KuaiShouShareParam.videoUrl)
            // A null tags list is written as a null marker rather than an empty list, so null
            // survives the round trip.
            writeStringList(this@KuaiShouShareParam.tags)
        }
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.KuaiShou


    override fun describeContents(): Int {
        return 0
    }
    class Builder: AbsShareParam.Builder<KuaiShouShareParam, Builder>() {
        internal var videoUrl: String? = null
        internal var tags: List<String>? = null

        fun setVideoUrl(videoUrl: String?): Builder {
            this.videoUrl = videoUrl
            return this
        }

        fun setTags(tags: List<String>?): Builder {
            this.tags = tags
            return this
        }
        override fun build(): KuaiShouShareParam {
            return KuaiShouShareParam(this)
        }

        /**
         * A null model returns this builder unchanged. Otherwise super.readFrom copies the base
         * fields, then videoUrl and tags are copied; tags keeps the same list reference, not a
         * copy.
         */
        override fun readFrom(model: KuaiShouShareParam?): Builder {
            return model?.let {
                super.readFrom(it)
                    .setVideoUrl(model.videoUrl)
                    .setTags(model.tags)
            } ?: this
        }
    }
    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<KuaiShouShareParam> {
            override fun createFromParcel(source: Parcel): KuaiShouShareParam {
                return KuaiShouShareParam(source)
            }

            override fun newArray(size: Int): Array<KuaiShouShareParam?> {
                return arrayOfNulls(size)
            }
        }
    }
}
