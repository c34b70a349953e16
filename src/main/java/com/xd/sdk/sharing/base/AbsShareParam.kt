/*
 * Base for share parameter models that carry text, an image URL and raw image bytes, built through
 * a self-typed builder. The builder's setters return BUILDER, so subclass builders can chain calls
 * without casts. readFrom copies a model's three fields back into a builder. Parcel support writes
 * only the text and URL, in that order.
 */
package com.xd.sdk.sharing.base

import android.os.Parcel

abstract class AbsShareParam<MODEL : AbsShareParam<MODEL, BUILDER>, BUILDER : AbsShareParam.Builder<MODEL, BUILDER>> : ISharePlatformParam {
    /**
     * Get the content description
     * @return the content description
     */
    val contentText: String?
    val imageUrl: String?
    val imageData: ByteArray?

    protected constructor(builder: Builder<MODEL, BUILDER>) {
        contentText = builder.contentText
        imageUrl = builder.imageUrl
        imageData = builder.imageData
    }

    protected constructor(source: Parcel) {
        contentText = source.readString()
        imageUrl = source.readString()
        // Image bytes are not written to the Parcel, so a model rebuilt from a Parcel always has
        // null imageData.
        imageData = null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(contentText)
        dest.writeString(imageUrl)
    }

    abstract class Builder<MODEL : AbsShareParam<MODEL, BUILDER>, BUILDER : Builder<MODEL, BUILDER>> : ShareParamBuilder<MODEL, BUILDER> {
        internal var contentText: String? = null
        internal var imageUrl: String? = null
        internal var imageData: ByteArray? = null


        fun setContentText(contentText: String?): BUILDER {
            this.contentText = contentText
            // This unchecked cast holds only when each concrete builder declares itself as its own
            // BUILDER.
            return this as BUILDER
        }

        fun setImageUrl(imageUrl: String?): BUILDER {
            this.imageUrl = imageUrl
            return this as BUILDER
        }

        fun setImageData(imageData: ByteArray?): BUILDER {
            this.imageData = imageData
            return this as BUILDER
        }

        override fun readFrom(model: MODEL?): BUILDER {
            // A null model leaves the builder unchanged. Otherwise each field, null ones included,
            // overwrites what the builder held.
            return if (model == null) this as BUILDER else setContentText(model.contentText)
                .setImageUrl(model.imageUrl)
                .setImageData(model.imageData)
        }
    }
}
