/*
 * Shares an image, a web link or plain text to WeChat through the WeChat open SDK. checkValid must
 * run before doShare. It validates the app ID and the parameters, creates and registers the IWXAPI
 * in wxApi, and registers a receiver on a named local broadcast through which the share outcome
 * arrives. doShare picks one message kind and hands it to sendWeChatShareRequest, which sends it
 * and raises ShareManager's shouldCancelShareOnResume flag. sendResult reports the outcome and
 * undoes this setup: it drops wxApi, unregisters and removes the broadcast manager, and lowers the
 * flag.
 */
package com.xd.sdk.sharing.impl.wx

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.URLUtil
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.sdk.common.utils.BitmapUtil
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

internal class WeChatShareImpl : AbsShare() {

    companion object {
        /**
         * Name of the local broadcast channel whose receiver, registered in checkValid, delivers
         * the share result code.
         */
        const val WECHAT_SHARE_BROADCAST_NAME: String = "broadcast_wechat_share"
    }

    /**
     * Set in checkValid and cleared by sendResult; while it is null, sendWeChatShareRequest sends
     * nothing.
     */
    private var wxApi: IWXAPI? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val wechatAppId = xdConfig?.weChatConfig?.appId
        if (wechatAppId.isNullOrEmpty()) {
            sendResult(
                callback,
                ShareResult.Failed(-1, "WeChat app_id not found, check XDConfig.json file")
            )
            return false
        }
        if (shareParam is WeChatShareParam) {
            val imageUrl = shareParam.imageUrl
            if (imageUrl.isNullOrEmpty()) {
                val imageData = ShareManager.instance.internalCacheImageDataFilePath
                if (imageData.isNullOrEmpty()) {
                    val contentUrl = shareParam.linkUrl
                    if (contentUrl.isNullOrEmpty()) {
                        val contentText = shareParam.contentText
                        if (contentText.isNullOrEmpty()) {
                            sendResult(
                                callback,
                                ShareResult.Failed(-1, "WeChat share param is empty")
                            )
                            return false
                        }
                    }
                }
            }
            if (URLUtil.isNetworkUrl(shareParam.imageUrl)) {
                sendResult(
                    callback,
                    ShareResult.Failed(-1, "WeChat share not support network image")
                )
                return false
            }
            // A link without linkTitle is rejected even when an image or text is also present.
            if (!shareParam.linkUrl.isNullOrEmpty() && shareParam.linkTitle.isNullOrEmpty()) {
                sendResult(callback, ShareResult.Failed(-1, "WeChat link title is empty"))
                return false
            }
        }
        wxApi = WXAPIFactory.createWXAPI(activity, wechatAppId)
        wxApi?.registerApp(wechatAppId)
        // Failure code -3 marks a missing WeChat app, distinct from the -1 code used for
        // configuration and parameter errors.
        if (wxApi?.isWXAppInstalled == false) {
            sendResult(callback, ShareResult.Failed(-3, "WeChat is not installed"))
            return false
        }
        // The receiver is registered only after every check passes. It maps broadcast codes 0, -1
        // and -2 to success, cancel and a -4 failure quoting errorCode and errorMsg from extra;
        // any other code is ignored and leaves the receiver registered.
        SimpleLocalBroadcastManager.getBroadCastManager(WECHAT_SHARE_BROADCAST_NAME)
            .registerReceiver { code, extra ->
                when (code) {
                    0 -> { // Success
                        sendResult(callback, ShareResult.Success())
                    }

                    -1 -> { // Cancel
                        sendResult(callback, ShareResult.Cancel)
                    }

                    -2 -> { // Error
                        sendResult(
                            callback, ShareResult.Failed(
                                -4,
                                "WeChat share failed, code: ${extra?.get("errorCode")}, msg: ${extra?.get("errorMsg")}"
                            )
                        )
                    }
                }
            }
        return true
    }

    override fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ) {
        // Exactly one message kind is sent, chosen in this order: imageUrl, then the cached image
        // file, then linkUrl, and plain text last.
        shareParam as WeChatShareParam
        val imageUrl = shareParam.imageUrl
        if (!imageUrl.isNullOrEmpty()) { /* 图片地址 */
            // The lambda grants the com.tencent.mm package read access to the URI it receives, so
            // WeChat can open the shared file.
            val uri = ShareInternalUtility.getMediaUri(activity, imageUrl) { grantUriUri ->
                activity.grantUriPermission(
                    "com.tencent.mm",
                    grantUriUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            val pathStr = uri?.toString()
            // A null URI ends the share with a -1 failure before anything is sent.
            if (pathStr == null) {
                sendResult(callback, ShareResult.Failed(-1, "WeChat share image url is invalid"))
                return
            }
            val wxMedia = WXMediaMessage()
            wxMedia.description = shareParam.contentText ?: ""
            val imageObject = WXImageObject()
            imageObject.setImagePath(pathStr)
            wxMedia.mediaObject = imageObject
            sendWeChatShareRequest(wxMedia, shareParam.sceneType)
            return
        }

        val imageData = ShareManager.instance.internalCacheImageDataFilePath
        if (!imageData.isNullOrEmpty()) { /* 缓存的图片数据 */
            val uri = ShareInternalUtility.getMediaUri(activity, imageData) { grantUriUri ->
                activity.grantUriPermission(
                    "com.tencent.mm",
                    grantUriUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            val pathStr = uri?.toString()
            if (pathStr == null) {
                sendResult(callback, ShareResult.Failed(-1, "WeChat share image data is invalid"))
                return
            }
            val wxMedia = WXMediaMessage()
            wxMedia.description = shareParam.contentText ?: ""
            val imageObject = WXImageObject()
            imageObject.setImagePath(pathStr)
            wxMedia.mediaObject = imageObject
            sendWeChatShareRequest(wxMedia, shareParam.sceneType)

            return
        }

        val linkUrl = shareParam.linkUrl
        if (!linkUrl.isNullOrEmpty()) { /* 超链接 */
            val wxMedia = WXMediaMessage()
            // The thumbnail comes from linkThumbUri if set, otherwise from the cached thumbnail
            // file; with neither, the link goes out without one.
            val linkThumbUrl = shareParam.linkThumbUri
            if (!linkThumbUrl.isNullOrEmpty()) {
                setupThumbData(linkThumbUrl, wxMedia)
            } else {
                val linkThumbData = ShareManager.instance.internalCacheThumbDataFilePath
                if (!linkThumbData.isNullOrEmpty()) {
                    setupThumbData(linkThumbData, wxMedia)
                }
            }
            wxMedia.title = shareParam.linkTitle ?: ""
            wxMedia.description = shareParam.linkSummary ?: ""
            val webPage = WXWebpageObject()
            webPage.webpageUrl = shareParam.linkUrl
            wxMedia.mediaObject = webPage
            sendWeChatShareRequest(wxMedia, shareParam.sceneType)
            return
        }

        val wxMedia = WXMediaMessage()
        // contentText fills both description and text; checkValid rejected any WeChatShareParam
        // that reaches this branch with it empty.
        wxMedia.description = shareParam.contentText ?: ""
        val textObject = WXTextObject()
        textObject.text = shareParam.contentText
        wxMedia.mediaObject = textObject
        sendWeChatShareRequest(wxMedia, shareParam.sceneType)
    }

    /**
     * Left empty because WeChat's result arrives through the broadcast receiver registered in
     * checkValid, not through an activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun sendWeChatShareRequest(wxMediaMessage: WXMediaMessage, sceneType: Int) {
        val req = SendMessageToWX.Req()
        // The transaction tag is the current time in milliseconds, so two requests sent in the
        // same millisecond share a tag.
        req.transaction = System.currentTimeMillis().toString()
        // A sceneType of 1 posts to Moments (the timeline); any other value, such as 0 or 2, goes
        // to a chat session.
        req.scene = if (sceneType == 1) {
            SendMessageToWX.Req.WXSceneTimeline // 分享到朋友圈
        } else {
            SendMessageToWX.Req.WXSceneSession // 默认分享到好友会话
        }
        req.message = wxMediaMessage
        wxApi?.sendReq(req)
        // The flag is raised after every send and lowered again in sendResult.
        ShareManager.instance.shouldCancelShareOnResume = true
    }

    //检查微信版本是否支持
    private fun checkVersionValid(): Boolean {
        val sdkVer: Int = wxApi?.wxAppSupportAPI ?: return true
        return sdkVer >= 0x27000D00
    }

    //分享缩略图设置
    private fun setupThumbData(data: String, wxMedia: WXMediaMessage) {
        try {
            val thumbBitmap: Bitmap? = BitmapUtil.getThumbBitmap(data)?.also {
                wxMedia.setThumbImage(it)
            }
            if (thumbBitmap?.isRecycled == false) {
                thumbBitmap.recycle()
            }
        } catch (e: java.lang.Exception) {
            // 缩略图设置失败时忽略
        }
    }

    /**
     * Besides reporting the result, this tears down the per-share state so the next checkValid
     * starts fresh; it also runs on validation failures, before any receiver has been registered.
     */
    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        callback.onShareResult(result)
        wxApi = null
        SimpleLocalBroadcastManager.getBroadCastManager(WECHAT_SHARE_BROADCAST_NAME)
            .unRegisterReceiver()
        SimpleLocalBroadcastManager.removeBroadCastManager(WECHAT_SHARE_BROADCAST_NAME)
        ShareManager.instance.shouldCancelShareOnResume = false
    }
}
