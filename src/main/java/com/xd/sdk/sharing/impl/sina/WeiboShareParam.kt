/*
 * Adds the Weibo-specific fields (video URL and super-group name, section and extras) on top of
 * the base share parameters and reports the Weibo platform. Instances come only from Builder.build
 * or from a Parcel through CREATOR. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.xd.sdk.sharing.impl.sina

import android.os.Parcel
import android.os.Parcelable

import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

import kotlin.jvm.JvmStatic

class WeiboShareParam : AbsShareParam<WeiboShareParam, WeiboShareParam.Builder> {

    /**
     * Immutable once built; any of the four may be null.
     */
    val videoUrl: String?

    val superGroupName: String?
    val superGroupSection: String?
    val superGroupExtras: String?

    private constructor(builder: Builder) : super(builder) {
        // Values are copied at build time, so later setter calls on the same builder don't affect
        // this instance.
        videoUrl = builder.videoUrl
        superGroupName = builder.superGroupName
        superGroupSection = builder.superGroupSection
        superGroupExtras = builder.superGroupExtras
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.Weibo

    /**
     * Setters return the builder for chaining and accept null to clear a field.
     */
    class Builder : AbsShareParam.Builder<WeiboShareParam, Builder>() {
        internal var videoUrl: String? = null
        internal var superGroupName: String? = null
        internal var superGroupSection: String? = null
        internal var superGroupExtras: String? = null

        fun setVideoUrl(videoUrl: String?): Builder {
            this.videoUrl = videoUrl
            return this
        }

        fun setSuperGroupName(superGroupName: String?): Builder {
            this.superGroupName = superGroupName
            return this
        }

        fun setSuperGroupSection(superGroupSection: String?): Builder {
            this.superGroupSection = superGroupSection
            return this
        }

        fun setSuperGroupExtras(superGroupExtras: String?): Builder {
            this.superGroupExtras = superGroupExtras
            return this
        }

        override fun build(): WeiboShareParam {
            return WeiboShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged. Otherwise the base fields are copied first,
         * then the four Weibo fields, overwriting anything set earlier.
         */
        override fun readFrom(model: WeiboShareParam?): Builder {
            return model?.let {
                super.readFrom(model)
                        .setVideoUrl(model.videoUrl)
                        .setSuperGroupName(model.superGroupName)
                        .setSuperGroupSection(model.superGroupSection)
                        .setSuperGroupExtras(model.superGroupExtras)
            } ?: this
        }
    }

    /**
     * Reads the base fields through super, then the four strings in exactly the order
     * writeToParcel writes them; changing one order without the other shifts every field.
     */
    constructor(source: Parcel) : super(source) {
        videoUrl = source.readString()
        superGroupName = source.readString()
        superGroupSection = source.readString()
        superGroupExtras = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(videoUrl)
        dest.writeString(superGroupName)
        dest.writeString(superGroupSection)
        dest.writeString(superGroupExtras)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Parcelable needs for unmarshalling.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<WeiboShareParam> {
            override fun createFromParcel(source: Parcel): WeiboShareParam {
                return WeiboShareParam(source)
            }

            override fun newArray(size: Int): Array<WeiboShareParam?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * JvmStatic lets Java callers use WeiboShareParam.newBuilder() directly.
         */
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
