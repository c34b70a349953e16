/*
 * Holds the immutable settings for sharing a link to WeChat: a scene, the URL, title, summary and
 * a thumbnail given either as a URI string or as raw bytes. Instances come from Builder, which
 * collects values through chained setters and passes itself to the private constructor, or from a
 * Parcel through CREATOR. Reading and writing a Parcel both let the base class handle its fields
 * first and then process the scene and the four strings in one fixed order. The thumbnail bytes
 * are never written, so a copy that crossed a Parcel always has linkThumbData null.
 */
package com.xd.sdk.sharing.impl.wx

import android.os.Parcel
import android.os.Parcelable
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType

/**
 * 微信分享参数。（当微信渠道分享【链接】时使用以下参数）
 */
class WeChatShareParam : AbsShareParam<WeChatShareParam, WeChatShareParam.Builder> {
    /** 场景类型：好友、朋友圈  */
    val sceneType: Int

    /** 跳转链接  */
    val linkUrl: String?

    /** 链接标题  */
    val linkTitle: String?

    /** 链接描述  */
    val linkSummary: String?

    /** 可使用 uri 加载缩略图  */
    val linkThumbUri: String?

    /** 缩略图数据（不写入 Parcel）  */
    val linkThumbData: ByteArray?

    private constructor(builder: Builder) : super(builder) {
        sceneType = builder.sceneType
        linkUrl = builder.linkUrl
        linkTitle = builder.linkTitle
        linkSummary = builder.linkSummary
        linkThumbUri = builder.linkThumbUri
        linkThumbData = builder.linkThumbData
    }

    /**
     * Reads must mirror writeToParcel exactly: base fields, then sceneType, then the four strings
     * in the same order; linkThumbData was never written, so it is set to null here.
     */
    constructor(source: Parcel) : super(source) {
        sceneType = source.readInt()
        linkUrl = source.readString()
        linkTitle = source.readString()
        linkSummary = source.readString()
        linkThumbUri = source.readString()
        linkThumbData = null
    }

    /**
     * The write order here is the read order of the Parcel constructor, so any new field has to be
     * added at the same position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(sceneType)
        dest.writeString(linkUrl)
        dest.writeString(linkTitle)
        dest.writeString(linkSummary)
        dest.writeString(linkThumbUri)
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.WeChat

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Values meant for setSceneType; the builder stores the plain Int and does not check it
     * against these.
     */
    object WeChatScene {
        /** 会话/好友  */
        const val SESSION: Int = 0

        /** 朋友圈  */
        const val TIMELINE: Int = 1
    }

    /**
     * Every field starts null and sceneType starts at 0, which equals WeChatScene.SESSION, so a
     * share goes to a chat unless setSceneType says otherwise. The setters store values without
     * checks and return this for chaining.
     */
    class Builder : AbsShareParam.Builder<WeChatShareParam, Builder>() {
        /** 原始值：[WeChatScene]  */
        internal var sceneType: Int = 0
        internal var linkUrl: String? = null
        internal var linkTitle: String? = null
        internal var linkSummary: String? = null
        internal var linkThumbUri: String? = null
        internal var linkThumbData: ByteArray? = null

        /**
         * @param scene 对应 [WeChatScene] 中的值。
         */
        fun setSceneType(scene: Int): Builder {
            this.sceneType = scene
            return this
        }

        fun setLinkUrl(linkUrl: String?): Builder {
            this.linkUrl = linkUrl
            return this
        }

        fun setLinkTitle(title: String?): Builder {
            this.linkTitle = title
            return this
        }

        fun setLinkSummary(summary: String?): Builder {
            this.linkSummary = summary
            return this
        }

        fun setLinkThumbUri(thumbUri: String?): Builder {
            this.linkThumbUri = thumbUri
            return this
        }

        fun setLinkThumbData(thumbData: ByteArray?): Builder {
            this.linkThumbData = thumbData
            return this
        }

        override fun build(): WeChatShareParam {
            return WeChatShareParam(this)
        }

        /**
         * A null model leaves the builder as it is; otherwise base fields are copied first, then
         * each WeChat field, with the thumbnail bytes passed on as the same array, not duplicated.
         */
        override fun readFrom(model: WeChatShareParam?): Builder {
            if (model == null) {
                return this
            }
            return super.readFrom(model)
                .setSceneType(model.sceneType)
                .setLinkUrl(model.linkUrl)
                .setLinkTitle(model.linkTitle)
                .setLinkSummary(model.linkSummary)
                .setLinkThumbUri(model.linkThumbUri)
                .setLinkThumbData(model.linkThumbData)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeChatShareParam> = object : Parcelable.Creator<WeChatShareParam> {
            override fun createFromParcel(source: Parcel): WeChatShareParam {
                return WeChatShareParam(source)
            }

            override fun newArray(size: Int): Array<WeChatShareParam?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
