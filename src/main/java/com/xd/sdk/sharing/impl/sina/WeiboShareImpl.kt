/*
 * Shares text, an image, a video and a super-group entry to Weibo through the Weibo SDK, and
 * reports exactly one result per share. checkValid checks the config and parameters, creates and
 * registers the SDK API object, and stores the callback. doShare builds a multi-message from the
 * parameters and hands it to that API object. onActivityResult turns the SDK's reply into a
 * ShareResult. Every result goes through sendResult, which clears the stored API object and
 * callback.
 */
package com.xd.sdk.sharing.impl.sina

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.SuperGroupObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.VideoSourceObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import com.xd.sdk.common.utils.BitmapUtil
import com.xd.sdk.common.utils.FileUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

import java.io.File

class WeiboShareImpl : AbsShare() {

    /**
     * Set only by checkValid and cleared by sendResult; doShare and onActivityResult do nothing
     * while it is null.
     */
    private var weiboApi: IWBAPI? = null
    /**
     * Kept for the later reply in onActivityResult and cleared once the first result is sent.
     */
    private var callback: InternalCallback? = null

    /**
     * On failure the result has already been sent through the callback before false is returned.
     * The checks run in order: a missing app id gives -1, empty content gives -1, and Weibo not
     * installed gives -3.
     */
    override fun checkValid(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback): Boolean {
        val appId = XDConfigManager.getInstance().xdConfig?.weiBoConfig?.appId
        if (appId.isNullOrEmpty()) {
            sendResult(callback, ShareResult.Failed(-1, "Weibo app_id not found, check XDConfig.json file"))
            return false
        }
        // 如果是自定义参数，则分享参数不能为空
        if (shareParam is WeiboShareParam && shareParam.imageUrl.isNullOrEmpty() && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty() && shareParam.videoUrl.isNullOrEmpty() && shareParam.contentText.isNullOrEmpty()) {
            // Reached only when the image URL, the cached image path, the video URL and the text
            // are all null or empty; super-group fields alone don't count as content.
            sendResult(callback, ShareResult.Failed(-1, "Weibo share param is empty"))
            return false
        }
        // 默认新浪分享使用AuthInfo(activity, appKey, redirectUrl, scope) 4个参数的，无需redirectUrl、scope
        weiboApi = WBAPIFactory.createWBAPI(activity)?.apply {
            registerApp(activity, AuthInfo(activity, appId, "", ""))
            // The return inside apply exits checkValid itself, so weiboApi is not assigned and no
            // callback is stored.
            if (!isWBAppInstalled) {
                sendResult(callback, ShareResult.Failed(-3, "Weibo is not installed"))
                return false
            }
        }
        this.callback = callback
        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        val realParam = shareParam as WeiboShareParam
        // 分享内容
        val weiboMessage = WeiboMultiMessage()
        realParam.contentText?.let {
            val textObject = TextObject().apply {
                text = it
            }
            weiboMessage.textObject = textObject
        }
        // A non-empty imageUrl always wins, even when no file matches it; in that case no image is
        // attached and there is no fallback to the cached path. Example: with imageUrl empty and a
        // cached path set, the image comes from the cached file.
        val imageObject: ImageObject? = when {
            // 优先使用imageUrl
            realParam.imageUrl.isNullOrEmpty() -> {
                // 如果imageUrl为空，尝试使用内部的imageUri
                if (ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
                    null
                } else {
                    getImageObject(activity, ShareManager.instance.internalCacheImageDataFilePath)
                }
            }
            else -> {
                getImageObject(activity, realParam.imageUrl)
            }
        }
        imageObject?.let {
            weiboMessage.imageObject = it
        }

        ShareInternalUtility.getMediaUri(activity, realParam.videoUrl)?.let {
            weiboMessage.videoSourceObject = VideoSourceObject().apply {
                videoPath = it
            }
        }
        // Added only for a non-empty name; section and extras are copied even when null.
        realParam.superGroupName.takeIf { !it.isNullOrEmpty() }?.let {
            weiboMessage.superGroupObject = SuperGroupObject().apply {
                sgName = it
                secName = realParam.superGroupSection
                sgExtParam = realParam.superGroupExtras
            }
        }

        // The outcome is handled later in onActivityResult, not returned here.
        weiboApi?.shareMessage(activity, weiboMessage, true)
    }

    /**
     * Returns null for an empty URL or when no existing file matches it; otherwise it wraps
     * whatever compressBitmap returns, which may be null.
     */
    private fun getImageObject(activity: Activity, imageUrl: String?): ImageObject? {
        if (imageUrl.isNullOrEmpty()) {
            return null
        }
        var imageObject: ImageObject? = null
        getImageMatchedPath(activity, imageUrl)?.let {
            val bitmapImage: Bitmap? = BitmapUtil.compressBitmap(it, 500)
            imageObject = ImageObject().apply {
                this.setImageData(bitmapImage)
            }
            // 图片数据已写入 ImageObject，回收 Bitmap
            if (bitmapImage != null && !bitmapImage.isRecycled) {
                bitmapImage.recycle()
            }
        }
        return imageObject
    }

    /**
     * Parses the string as a Uri and falls back to the raw string when no path is matched. The
     * path is returned only if that file exists. Any exception is logged as a warning and yields
     * null, so the share goes on without the image.
     */
    private fun getImageMatchedPath(activity: Activity, imageUrl: String?): String? {
        if (imageUrl.isNullOrEmpty()) {
            return null
        }
        try {
            val imagePath = FileUtils.getMatchedPath(activity, Uri.parse(imageUrl)) ?: imageUrl
            val imageFile = File(imagePath)
            if (imageFile.exists()) {
                return imagePath
            }
        } catch (e: Exception) {
            XDLogger.w("Weibo Share getImagePath error : ${e.message}")
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every branch goes through sendResult, which clears state, so a second reply finds
        // weiboApi null and is ignored.
        weiboApi?.doResultIntent(data, object : WbShareCallback {
            override fun onComplete() {
                sendResult(callback, ShareResult.Success())
            }

            override fun onError(uiError: UiError?) {
                val message =
                        "Weibo share failed," + " errorCode: ${uiError?.errorCode}, errorMsg: ${uiError?.errorMessage}, detail: ${uiError?.errorDetail}"
                XDLogger.e(message)
                sendResult(callback, ShareResult.Failed(-4, message))
            }

            override fun onCancel() {
                sendResult(callback, ShareResult.Cancel)
            }
        })
    }

    /**
     * Clearing both fields means each share reports at most once, and a new share must pass
     * checkValid again.
     */
    private fun sendResult(callback: InternalCallback?, result: ShareResult) {
        callback?.onShareResult(result)
        this.weiboApi = null
        this.callback = null
    }
}
