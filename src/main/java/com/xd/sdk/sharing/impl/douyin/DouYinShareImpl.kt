/*
 * Implements Douyin sharing for the AbsShare flow. checkValid initialises the Douyin SDK from
 * XDConfig on first use, rejects requests with no media or no installed app, and registers a
 * receiver for results relayed by DouYinEntryActivity. doShare then builds a Share.Request and
 * hands it to the Douyin app. The openApi created in checkValid is reused by doShare and
 * getShareMediaContent, so checkValid must run first. Every outcome goes through sendResult, which
 * clears pending handler work, reports to the callback, tears down the broadcast channel and
 * resets ShareManager's cancel-on-resume flag.
 */
package com.xd.sdk.sharing.impl.douyin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.open.aweme.base.IMediaObject
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.MixObject
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.TitleObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

/**
 * 抖音分享
 *
 */
class DouYinShareImpl : AbsShare() {
    /**
     * Set by checkValid for the calling activity; doShare and getShareMediaContent read it
     * afterwards.
     */
    private var openApi: DouYinOpenApi? = null
    /**
     * Main-looper handler whose only job is the delayed cancel-on-resume post in doShare;
     * sendResult clears it.
     */
    private val mHandler : Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun checkValid(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback): Boolean {
        // SDK setup runs only while the factory holds no config, so it happens once per process.
        if (DouYinOpenApiFactory.getConfig() == null) {
            val config = XDConfigManager.getInstance().xdConfig
            val appId = config?.douYinConfig?.appId
            if (appId == null || appId.isEmpty()) {
                sendResult(
                    callback,
                    ShareResult.Failed(
                        -1,
                        "DouYin app_id not found, check XDConfig.json file"
                    )
                )
                return false
            }

            // 初始化SDK，并设置debug status
            DouYinOpenApiFactory.init(DouYinOpenConfig(appId))

            if (EnvHelper.isLogDebuggable()) {
                DouYinOpenApiFactory.setDebuggable(true)
            }
        }

        // Fails only when image URL, cached image path and video URL are all empty; text alone is
        // not enough. Other param types skip this check.
        if (shareParam is DouYinShareParam) {
            if (shareParam.imageUrl.isNullOrEmpty() &&
                (ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) &&
                shareParam.videoUrl.isNullOrEmpty()
            ) {
                sendResult(
                    callback,
                    ShareResult.Failed(-1, "DouYin share param is empty")
                )
                return false
            }
        }

        openApi = DouYinOpenApiFactory.create(activity)

        // A null openApi passes this check; only a created API that reports the app as missing
        // yields -3.
        if (openApi != null && !openApi!!.isAppInstalled) {
            sendResult(callback, ShareResult.Failed(-3, "DouYin is not installed"))
            return false
        }

        // 注册本地广播， 用于在DouYinEntryActivity 中发送， 用于回调
        SimpleLocalBroadcastManager.getBroadCastManager(
            DouYinEntryActivity.DOU_YIN_SHARE_BROADCAST_NAME
        )
            .registerReceiver { code, extras ->
                when (code) {
                    // Codes are the actions sent by DouYinEntryActivity.sendResult. -2 folds the
                    // extras map into a -4 failure message, and any other code is ignored.
                    0 -> {
                        sendResult(callback, ShareResult.Success())
                    }
                    -1 -> {
                        sendResult(callback, ShareResult.Cancel)
                    }
                    -2 -> {
                        sendResult(callback, ShareResult.Failed(-4, "DouYin share failed, code: ${extras?.get("errorCode")}, msg: ${extras?.get("errorMsg")}, extras: ${extras?.get("extras")}"))
                    }
                }

            }

        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        shareParam as DouYinShareParam
        val req = Share.Request()

        // 发布多媒体信息
        val media = MediaContent()
        // This may be null when none of the media sources is present.
        media.mMediaObject = getShareMediaContent(activity, shareParam)
        req.mMediaContent = media

        // 调用者入口类地址
        req.callerLocalEntry = DouYinEntryActivity::class.java.canonicalName

        // 文案
        if (!shareParam.contentText.isNullOrEmpty()) {
            req.newShare = true // true 为新分享
            val reqShareParam = ShareParam()
            val titleObject = TitleObject()
            titleObject.title = shareParam.contentText
            reqShareParam.titleObject = titleObject
            req.shareParam = reqShareParam
        }

        // 抖音平台调用分享
        if (openApi?.share(req) == false) {
            sendResult(callback, ShareResult.Failed(-4, "DouYin share failed, code: -4, msg: DouYin internal error"))
        } else {
            // 延时200ms后，标记回到前台时取消分享
            mHandler.postDelayed({
                // If a result arrives within the 200 ms, sendResult removes this pending post.
                // sendResult also resets the flag to false whenever a result is delivered later.
                ShareManager.instance.shouldCancelShareOnResume = true
            }, 200)
        }
    }

    /**
     * When the app supports mixed shares, this returns a MixObject with up to two paths: the image
     * URL, or else the cached image, followed by the video. Otherwise it prefers the video, then
     * the image URL, then the cached image, and returns null when none exists. For example, with
     * both a video and an image but no mix support, only a VideoObject is returned and the image
     * is dropped.
     */
    private fun getShareMediaContent(activity: Activity, douYinShareParam: DouYinShareParam): IMediaObject? {
        if (openApi != null && openApi!!.isAppSupportMixShare) {
            val mixObject = MixObject()
            val picList: java.util.ArrayList<String> = java.util.ArrayList(2)

            if (!douYinShareParam.imageUrl.isNullOrEmpty()) {
                getMediaUriString(activity, douYinShareParam.imageUrl)?.let { picList.add(it) }
            } else {
                getMediaUriString(activity, ShareManager.instance.internalCacheImageDataFilePath)?.takeIf { it.isNotEmpty() }
                    ?.let {
                        picList.add(it)
                    }
            }

            getMediaUriString(activity, douYinShareParam.videoUrl)?.let { picList.add(it) }
            mixObject.mMediaPaths = picList
            return mixObject
        }

        if (!douYinShareParam.videoUrl.isNullOrEmpty()) {
            return VideoObject().apply {
                // The video and explicit-image branches pass raw paths without FileProvider
                // conversion, unlike the mix and cached-image branches.
                mVideoPaths = arrayListOf(douYinShareParam.videoUrl!!)
            }
        }

        if (!douYinShareParam.imageUrl.isNullOrEmpty()) {
            return ImageObject().apply {
                mImagePaths = arrayListOf(douYinShareParam.imageUrl!!)
            }
        }

        if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            return ImageObject().apply {
                // mImagePaths ends up null if conversion yields no string.
                mImagePaths = getMediaUriString(activity, ShareManager.instance.internalCacheImageDataFilePath)?.let { arrayListOf(it) }
            }
        }

        return null
    }

    /**
     * 将filePath转为FileProvider路径
     */
    private fun getMediaUriString(activity: Activity, mediaPath: String?): String? {
        // Falls back to the original path when no FileProvider URI is produced.
        var uriString = mediaPath
        val fileProviderUri = ShareInternalUtility.getMediaUri(activity, mediaPath) { grantUri ->
            activity.grantUriPermission("com.ss.android.ugc.aweme", grantUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.grantUriPermission("com.ss.android.ugc.aweme.lite", grantUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (null != fileProviderUri) {
            uriString = fileProviderUri.toString()
        }
        return uriString
    }

    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        // Pending posts are removed first, so the delayed flag post cannot run after the reset
        // below.
        mHandler.removeCallbacksAndMessages(null)
        callback.onShareResult(result)
        SimpleLocalBroadcastManager.getBroadCastManager(
            DouYinEntryActivity.DOU_YIN_SHARE_BROADCAST_NAME
        ).unRegisterReceiver()
        // Removing the manager after unregistering lets the next checkValid start with a fresh
        // channel.
        SimpleLocalBroadcastManager.removeBroadCastManager(DouYinEntryActivity.DOU_YIN_SHARE_BROADCAST_NAME)

        ShareManager.instance.shouldCancelShareOnResume = false
    }

    /**
     * Left empty because results arrive through the broadcast, not through activity results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
