/*
 * Carries the QQ-specific share settings (scene, video, link fields and thumbnail bytes) on top of
 * the common AbsShareParam fields. It is built through a Builder and can be passed as a
 * Parcelable. The private constructor copies the Builder's fields into read-only properties.
 * readFrom copies an existing object back into a Builder so it can be changed and rebuilt. Writing
 * to and reading from a Parcel must keep the same field order after the superclass part.
 * linkThumbData is not written, so it is null after unparceling.
 */
package com.xd.sdk.sharing.impl.qq

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

class QQShareParam : AbsShareParam<QQShareParam, QQShareParam.Builder> {

    /**
     * Any Int is accepted. QQScene defines 0 and 1, and QQShareImpl treats every value except
     * SESSION as QZone.
     */
    val sceneType: Int
    val videoUrl: String?
    val linkUrl: String?
    val linkTitle: String?
    val linkSummary: String?
    val linkThumbUri: String?
    val linkThumbData: ByteArray?

    private constructor(b: Builder) : super(b) {
        sceneType = b.sceneType
        videoUrl = b.videoUrl
        linkUrl = b.linkUrl
        linkTitle = b.linkTitle
        linkSummary = b.linkSummary
        linkThumbUri = b.linkThumbUri
        linkThumbData = b.linkThumbData
    }

    override val platform get() = SharePlatformType.QQ

    /**
     * Reads the superclass part first, then the QQ fields in exactly the order writeToParcel
     * writes them. Changing either side alone would misalign every following field.
     */
    constructor(source: Parcel) : super(source) {
        sceneType = source.readInt()
        videoUrl = source.readString()
        linkUrl = source.readString()
        linkTitle = source.readString()
        linkSummary = source.readString()
        linkThumbUri = source.readString()
        linkThumbData = null
    }

    /**
     * Must stay in the same order as the Parcel constructor above.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(sceneType)
        dest.writeString(videoUrl)
        dest.writeString(linkUrl)
        dest.writeString(linkTitle)
        dest.writeString(linkSummary)
        dest.writeString(linkThumbUri)
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * 创建 Builder
         */
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmField
        val CREATOR: Parcelable.Creator<QQShareParam> = object : Parcelable.Creator<QQShareParam> {
            override fun createFromParcel(source: Parcel) = QQShareParam(source)
            override fun newArray(size: Int) = arrayOfNulls<QQShareParam>(size)
        }
    }


    object QQScene {
        /**QQ 会话*/
        const val SESSION = 0

        /**QQ 空间*/
        const val TIMELINE = 1
    }

    class Builder : AbsShareParam.Builder<QQShareParam, Builder>() {

        /**
         * The default of 0 equals QQScene.SESSION.
         */
        internal var sceneType = 0
        internal var videoUrl: String? = null
        internal var linkUrl: String? = null
        internal var linkTitle: String? = null
        internal var linkSummary: String? = null
        internal var linkThumbUri: String? = null
        internal var linkThumbData: ByteArray? = null

        fun setSceneType(scene: Int): Builder {
            sceneType = scene
            return this
        }

        fun setVideoUrl(videoPath: String?): Builder {
            videoUrl = videoPath
            return this
        }

        fun setLinkUrl(linkUrl: String?): Builder {
            this.linkUrl = linkUrl
            return this
        }

        fun setLinkTitle(title: String?): Builder {
            linkTitle = title
            return this
        }

        fun setLinkSummary(summary: String?): Builder {
            linkSummary = summary
            return this
        }

        fun setLinkThumbUri(uri: String?): Builder {
            linkThumbUri = uri
            return this
        }

        /**
         * Stores the array reference as it is, without copying it.
         */
        fun setLinkThumbData(data: ByteArray?): Builder {
            linkThumbData = data
            return this
        }

        override fun build(): QQShareParam {
            return QQShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged. Otherwise the superclass fields are copied
         * first, then each QQ field, with the thumbnail array shared by reference.
         */
        override fun readFrom(model: QQShareParam?): Builder {
            if (model == null) {
                return this
            }
            return super.readFrom(model)
                .setSceneType(model.sceneType)
                .setVideoUrl(model.videoUrl)
                .setLinkUrl(model.linkUrl)
                .setLinkTitle(model.linkTitle)
                .setLinkSummary(model.linkSummary)
                .setLinkThumbUri(model.linkThumbUri)
                .setLinkThumbData(model.linkThumbData)
        }

    }
}
