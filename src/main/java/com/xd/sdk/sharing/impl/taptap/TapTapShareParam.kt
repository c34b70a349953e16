/*
 * Holds TapTap share settings: app id, group label, hashtag ids, title and fail URL. It sits on
 * top of the base AbsShareParam fields. Instances are built through Builder and cannot change
 * afterwards. They travel between components as a Parcelable. The Parcel constructor must read the
 * five strings in exactly the order writeToParcel writes them, after the base class has handled
 * its own fields. Builder.readFrom copies an existing instance back into a builder so it can be
 * edited and rebuilt.
 */
package com.xd.sdk.sharing.impl.taptap

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class TapTapShareParam: AbsShareParam<TapTapShareParam, TapTapShareParam.Builder> {
    val appId: String?
    val groupLabelId: String?
    val hashtagIds: String?
    val title: String?
    val failUrl: String?

    private constructor(builder: Builder): super(builder) {
        // Copies the builder's values, so later builder changes do not affect this instance.
        appId = builder.appId
        groupLabelId = builder.groupLabelId
        hashtagIds = builder.hashtagIds
        title = builder.title
        failUrl = builder.failUrl
    }

    /**
     * super(source) must run first to consume the base fields. Reordering these reads against
     * writeToParcel would put each string into the wrong field.
     */
    constructor(source: Parcel): super(source) {
        appId = source.readString()
        groupLabelId = source.readString()
        hashtagIds = source.readString()
        title = source.readString()
        failUrl = source.readString()
    }

    /**
     * The base fields are written first, matching the Parcel constructor, which reads them first.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(appId)
        dest.writeString(groupLabelId)
        dest.writeString(hashtagIds)
        dest.writeString(title)
        dest.writeString(failUrl)
    }

    /**
     * Marks this param for the TapTap platform.
     */
    override val platform: SharePlatformType
        get() = SharePlatformType.TapTap

    /**
     * Returns 0 because the parcel holds only strings, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TapTapShareParam?> = object : Parcelable.Creator<TapTapShareParam?> {
            override fun createFromParcel(parcel: Parcel): TapTapShareParam {
                return TapTapShareParam(parcel)
            }

            // The array starts filled with nulls, which is why its element type is nullable.
            override fun newArray(size: Int): Array<TapTapShareParam?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder : AbsShareParam.Builder<TapTapShareParam, Builder>() {
        /**
         * Kept internal so that only this module's code, such as the private constructor, reads
         * them directly.
         */
        internal var appId: String? = null
        internal var groupLabelId: String? = null
        internal var hashtagIds: String? = null
        internal var title: String? = null
        internal var failUrl: String? = null

        fun setAppId(appId: String?): Builder {
            this.appId = appId
            return this
        }

        fun setGroupLabelId(groupLabelId: String?): Builder {
            this.groupLabelId = groupLabelId
            return this
        }

        fun setHashtagIds(hashtagIds: String?): Builder {
            this.hashtagIds = hashtagIds
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setFailUrl(failUrl: String?): Builder {
            this.failUrl = failUrl
            return this
        }

        override fun build(): TapTapShareParam {
            return TapTapShareParam(this)
        }

        /**
         * A null model leaves the builder untouched. Otherwise the base fields are copied first,
         * then these five. A null field in the model clears the builder's matching value.
         */
        override fun readFrom(model: TapTapShareParam?): Builder {
            return if (model == null) this else super.readFrom(model)
                .setAppId(model.appId)
                .setGroupLabelId(model.groupLabelId)
                .setHashtagIds(model.hashtagIds)
                .setTitle(model.title)
                .setFailUrl(model.failUrl)
        }
    }
}
