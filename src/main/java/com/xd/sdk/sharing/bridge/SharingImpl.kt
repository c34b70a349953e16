/*
 * Turns a JSON share request into a platform-specific share parameter object and hands it to
 * XDGSharing.share, reporting outcomes back as a String built from a code and a message. share
 * first rejects a null activity or params. generateShareParamsByType then decodes the optional
 * Base64 image fields, picks the platform from the numeric "type", and fills that platform's
 * builder after applyCommonParams sets the shared text and image fields. generateShareCallback
 * wraps the String callback in an XDGShareCallback, and convert2BridgeResult produces every
 * reported string, so early errors and platform results share one format. The companion also
 * offers an install check by platform type.
 */
package com.xd.sdk.sharing.bridge

import android.app.Activity
import android.util.Base64
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.sharing.XDGSharing
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.SharePlatformType
import com.xd.sdk.sharing.callback.XDGShareCallback
import com.xd.sdk.sharing.impl.douyin.DouYinShareParam
import com.xd.sdk.sharing.impl.facebook.FacebookShareParam
import com.xd.sdk.sharing.impl.ins.InstagramShareParam
import com.xd.sdk.sharing.impl.kwai.KuaiShouShareParam
import com.xd.sdk.sharing.impl.line.LineShareParam
import com.xd.sdk.sharing.impl.qq.QQShareParam
import com.xd.sdk.sharing.impl.sina.WeiboShareParam
import com.xd.sdk.sharing.impl.taptap.TapTapShareParam
import com.xd.sdk.sharing.impl.tiktok.TikTokShareParam
import com.xd.sdk.sharing.impl.twitter.TwitterShareParam
import com.xd.sdk.sharing.impl.wx.WeChatShareParam
import com.xd.sdk.sharing.impl.xhs.XhsShareParam
import com.xd.sdk.sharing.util.ShareInternalUtility
import org.json.JSONObject

class SharingImpl : Sharing {

    companion object {

        /**
         * Static for Java callers. It maps the numeric type through ShareInternalUtility and
         * returns false when no platform matches, without calling XDGSharing.
         */
        @JvmStatic
        fun isAppInstalled(
            activity: Activity?,
            platformType: Int
        ): Boolean {
            val sharePlatform = ShareInternalUtility.getSharePlatformByType(platformType)
            return if (null != sharePlatform){
                XDGSharing.isAppInstalled(activity, sharePlatform)
            }else false
        }

    }

    override fun share(
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: ((String) -> Unit)?
    ) {

        // Both values are required before parsing; if either is null, code -4 is reported and no
        // share is attempted. With a null callback the request is dropped silently.
        if (null == activity || null == paramsJson) {
            callback?.invoke(convert2BridgeResult(-4, "activity or params is null"))
            return
        }

        // Parsing yields a Result rather than throwing, so an unknown type becomes a -4 callback
        // instead of an exception reaching the bridge.
        generateShareParamsByType(paramsJson)
            .onSuccess {
                XDGSharing.share(activity, it, generateShareCallback(callback))
            }
            .onFailure {
                // Reports the failure's message, or an empty string if it has none. For example, a
                // type that no SharePlatformType matches reports "Unsupported share type: "
                // followed by that number.
                callback?.invoke(convert2BridgeResult(-4, it.message ?: ""))
            }

    }

    private fun generateShareParamsByType(paramsJson: JSONObject) : Result<AbsShareParam<*, *>> {
        // optString returns an empty string for a missing key, which takeIf turns into null.
        // Malformed Base64 makes decode throw, and runCatching maps that to null as well, so bad
        // image data is dropped rather than failing the request.
        val imageData = runCatching { paramsJson.optString("imageData").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) } }.getOrNull()
        val linkThumbData = runCatching { paramsJson.optString("linkThumbData").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) } }.getOrNull()

        // optInt yields 0 when "type" is absent or not numeric, so such requests resolve to
        // whichever platform has type 0, or fail if none does.
        val type = paramsJson.optInt("type")
        val sharePlatformType = SharePlatformType.values().find { it.type == type } ?: return Result.failure(XDGError(-4, "Unsupported share type: $type"))
        // The when lists every enum value without an else, so adding a platform to
        // SharePlatformType requires a new branch here before this compiles.
        val shareParam =
            when(sharePlatformType){
                SharePlatformType.QQ -> {
                    QQShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setSceneType(paramsJson.optInt("scene"))
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .setLinkUrl(paramsJson.optString("linkUrl"))
                        .setLinkTitle(paramsJson.optString("linkTitle"))
                        .setLinkSummary(paramsJson.optString("linkTitle"))
                        .setLinkThumbUri(paramsJson.optString("linkThumbUri"))
                        .setLinkThumbData(linkThumbData)
                        .build()
                }
                SharePlatformType.WeChat -> {
                    WeChatShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setSceneType(paramsJson.optInt("scene"))
                        .setLinkUrl(paramsJson.optString("linkUrl"))
                        .setLinkTitle(paramsJson.optString("linkTitle"))
                        .setLinkSummary(paramsJson.optString("linkTitle"))
                        .setLinkThumbUri(paramsJson.optString("linkThumbUri"))
                        .setLinkThumbData(linkThumbData)
                        .build()
                }
                SharePlatformType.Weibo -> {
                    WeiboShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .setSuperGroupName(paramsJson.optString("superGroupName"))
                        .setSuperGroupSection(paramsJson.optString("superGroupSection"))
                        .setSuperGroupExtras(paramsJson.optString("superGroupExtras"))
                        .build()
                }
                SharePlatformType.DouYin -> {
                    DouYinShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .build()
                }
                SharePlatformType.XHS -> {
                    XhsShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .setTitle(paramsJson.optString("title"))
                        .build()
                }
                SharePlatformType.Facebook -> {
                    FacebookShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .setLinkUrl(paramsJson.optString("linkUrl"))
                        .setLinkSummary(paramsJson.optString("linkTitle"))
                        .build()
                }
                SharePlatformType.Twitter -> {
                    TwitterShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setLinkUrl(paramsJson.optString("linkUrl"))
                        .build()
                }
                SharePlatformType.Line -> {
                    LineShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setLinkUrl(paramsJson.optString("linkUrl"))
                        .build()
                }
                SharePlatformType.TapTap -> {
                    TapTapShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setTitle(paramsJson.optString("title"))
                        .setAppId(paramsJson.optString("tapAppId"))
                        .setGroupLabelId(paramsJson.optString("tapGroupLabelId"))
                        .setHashtagIds(paramsJson.optString("tapHashtagIds"))
                        .setFailUrl(paramsJson.optString("failUrl"))
                        .build()
                }
                SharePlatformType.TikTok -> {
                    TikTokShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .build()
                }
                SharePlatformType.Instagram -> {
                    InstagramShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .build()
                }
                SharePlatformType.KuaiShou -> {
                    // Reads the tag list as a comma-separated string, e.g. "a,b" becomes ["a",
                    // "b"].
                    KuaiShouShareParam.newBuilder()
                        .applyCommonParams(paramsJson, imageData)
                        .setVideoUrl(paramsJson.optString("videoUrl"))
                        .apply {
                            val tags = paramsJson.optString("tapHashtagIds").split(",")
                            if (tags.isNotEmpty()) {
                                setTags(tags)
                            }
                        }
                        .build()
                }
            }
        return Result.success(shareParam)
    }

    //生成公共参数
    private fun <MODEL : AbsShareParam<MODEL, BUILDER>, BUILDER : AbsShareParam.Builder<MODEL, BUILDER>> BUILDER.applyCommonParams(paramsJson: JSONObject, imageData: ByteArray?): BUILDER {
        // Generic over the builder's own type, so it returns the concrete builder and each branch
        // can keep chaining its platform setters. Absent text or URL fields arrive as empty
        // strings.
        return setContentText(paramsJson.optString("contentText"))
            .setImageUrl(paramsJson.optString("imageUrl"))
            .setImageData(imageData)
    }

    /**
     * Returns null when no callback was given, so XDGSharing.share runs without one. Otherwise
     * each share outcome is converted to the bridge result string.
     */
    private fun generateShareCallback(callback: ((String) -> Unit)?) : XDGShareCallback? {
        return callback?.run {
            object : XDGShareCallback {
                override fun onSuccess() {
                    callback(convert2BridgeResult(0))
                }

                override fun onCancel() {
                    // Cancellation is reported with the fixed code 60010 and an empty message.
                    callback(convert2BridgeResult(60010))
                }

                override fun onFailed(code: Int, message: String) {
                    // Platform failures pass their own code and message through unchanged.
                    callback(convert2BridgeResult(code, message))
                }
            }
        }
    }

    /**
     * Builds a two-key map of code and message, replacing a null message with an empty string, and
     * serializes it through GsonUtils.obj2Json. For example, success yields code 0 with an empty
     * message.
     */
    private fun convert2BridgeResult(code: Int, message: String? = ""): String {
        return GsonUtils.obj2Json(mapOf("code" to code, "message" to (message ?: "")))
    }

}
