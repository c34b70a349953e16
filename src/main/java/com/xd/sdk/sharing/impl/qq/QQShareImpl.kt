/*
 * Shares images, links, videos or plain text to a QQ session or to QZone through the Tencent SDK.
 * checkValid must run first and return true: it checks the configured app id and the parameters,
 * creates the Tencent instance, confirms QQ is installed and builds the result listener. doShare
 * then picks the session or QZone path, fills a Bundle and hands it to the SDK with that listener.
 * Results arrive through onActivityResult into the listener, and sendResult passes them to the
 * callback and clears the shared instance and listener fields.
 */
package com.xd.sdk.sharing.impl.qq

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.xd.sdk.common.utils.FileUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import java.io.File

class QQShareImpl : AbsShare() {

    /**
     * Created by each successful checkValid and used by every SDK call and by onActivityResult;
     * sendResult sets it back to null.
     */
    private var qqShareListener: IUiListener? = null
    /**
     * Set only in checkValid. If it is null, every `?.` share call in doShare silently does
     * nothing.
     */
    private var tencentInstance: Tencent? = null

    /**
     * Each failed check reports a Failed result and returns false right away, so later steps such
     * as creating the instance or the listener never run.
     */
    override fun checkValid(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback): Boolean {
        val appId = XDConfigManager.getInstance().xdConfig?.qqConfig?.appId
        if (appId.isNullOrEmpty()) {
            callback.onShareResult(ShareResult.Failed(-1, "QQ app_id not found, check XDConfig.json file"))
            return false
        }
        // The content checks apply only to QQShareParam; any other parameter type goes straight to
        // instance creation.
        if (shareParam is QQShareParam) {
            // Fails only when every content source is empty, including ShareManager's cached image
            // path. For example, a parameter with only linkThumbUri set is rejected here.
            if (shareParam.imageUrl.isNullOrEmpty() && (ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty())
                && shareParam.videoUrl.isNullOrEmpty() && shareParam.linkUrl.isNullOrEmpty() && shareParam.contentText.isNullOrEmpty()
            ) {
                callback.onShareResult(ShareResult.Failed(-1, "QQ share param is empty"))
                return false
            }

            // A link is only accepted together with a title, because both share paths put
            // linkTitle into the Bundle.
            if (!shareParam.linkUrl.isNullOrEmpty() && shareParam.linkTitle.isNullOrEmpty()) {
                callback.onShareResult(ShareResult.Failed(-1, "QQ link title is empty"))
                return false
            }
        }

        // From Android Q on, a file provider authority built from the package name is also passed.
        // For example, the package "a.b" gives "a.b.fileprovider".
        tencentInstance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Tencent.createInstance(
                appId, activity.applicationContext,
                "${activity.packageName}.fileprovider"
            )
        } else {
            Tencent.createInstance(appId, activity.applicationContext)
        }
        if (tencentInstance == null) {
            callback.onShareResult(ShareResult.Failed(-4, "QQ create Api Instance failed, please check your config."))
            return false
        }
        Tencent.resetQQAppInfoCache()

        // A comparison with false is used because the call is null-safe. The instance was already
        // checked for null just above.
        if (tencentInstance?.isQQInstalled(activity) == false) {
            callback.onShareResult(ShareResult.Failed(-3, "QQ is not installed"))
            return false
        }

        // The listener captures this call's callback, so results always go to the caller of the
        // latest successful checkValid.
        qqShareListener = object : IUiListener {
            override fun onComplete(response: Any?) {
                XDLogger.i("ShareType: QQ, share success: $response")
                sendResult(callback, ShareResult.Success())
            }

            override fun onError(error: UiError?) {
                XDLogger.e("ShareType: QQ, share failed: ${error?.errorCode}, msg: ${error?.errorMessage}")
                sendResult(
                    callback,
                    ShareResult.Failed(-4, "QQ share failed, code: ${error?.errorCode}, msg: ${error?.errorMessage}")
                )
            }

            override fun onCancel() {
                XDLogger.i("ShareType: QQ, share cancel")
                sendResult(callback, ShareResult.Cancel)
            }

            // Warnings are only logged. They do not call sendResult, so the instance and listener
            // stay set.
            override fun onWarning(code: Int) {
                XDLogger.i("ShareType: QQ, share warning code: $code")
            }

        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards to the SDK together with the current listener. After sendResult has run, this
        // passes null.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        // An unchecked cast: any other parameter type throws ClassCastException here.
        shareParam as QQShareParam
        // Every scene value other than SESSION, including TIMELINE, goes to QZone.
        when (shareParam.sceneType) {
            QQShareParam.QQScene.SESSION -> {
                share2QQ(activity, shareParam, callback)
            }

            else -> {
                // No callback is passed here. QZone results reach the caller only through the
                // listener, or through sendResult.
                share2QZone(activity, shareParam)
            }
        }
    }

    /**
     * QQ app 会话
     */
    private fun share2QQ(activity: Activity, qqShareParam: QQShareParam, callback: InternalCallback) {
        //分享本地图片
        if (!qqShareParam.imageUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("req_type", 5)
            // If no existing local file is found, the raw imageUrl string is sent as it is.
            val imagePath = getImageMatchedPath(activity, qqShareParam.imageUrl)
            bundle.putString("imageLocalUrl", imagePath ?: qqShareParam.imageUrl)
            tencentInstance?.shareToQQ(activity, bundle, qqShareListener)
            return
        }
        // The cached image is used only when imageUrl is empty, so an explicit image always takes
        // priority.
        if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("req_type", 5)
            bundle.putString(
                "imageLocalUrl",
                ShareManager.instance.internalCacheImageDataFilePath
            )
            tencentInstance?.shareToQQ(activity, bundle, qqShareListener)
            return
        }
        //分享链接
        if (!qqShareParam.linkUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt(
                "req_type", 1
            )
            bundle.putString("targetUrl", qqShareParam.linkUrl)
            bundle.putString("title", qqShareParam.linkTitle)
            bundle.putString("summary", qqShareParam.linkSummary)
            // A linkThumbUri that does not resolve to an existing file leaves the link without any
            // image. The cached thumbnail is not tried in that case.
            if (!qqShareParam.linkThumbUri.isNullOrEmpty()) {
                val imagePath = getImageMatchedPath(activity, qqShareParam.linkThumbUri)
                if (imagePath != null) {
                    bundle.putString("imageUrl", imagePath)
                }
            } else if (!ShareManager.instance.internalCacheThumbDataFilePath.isNullOrEmpty()) {
                //用户未设置缩略图时，使用本地缓存的缩略图文件
                bundle.putString(
                    "imageUrl",
                    ShareManager.instance.internalCacheThumbDataFilePath
                )
            }
            tencentInstance?.shareToQQ(activity, bundle, qqShareListener)
            return
        }
        // Reached when only text or a video is set, since the session path handles neither.
        // sendResult also clears the instance and listener.
        sendResult(callback, ShareResult.Failed(-4, "QQ Session only supports 'link sharing' or 'image sharing'"))
    }


    /**
     * QQ空间
     */
    private fun share2QZone(activity: Activity, qqShareParam: QQShareParam) {
        // The order of priority is: explicit image, cached image, video, link, then plain text.
        // Only the first non-empty source is shared.
        if (!qqShareParam.imageUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt(
                "req_type", 3
            )
            bundle.putString("summary", qqShareParam.contentText)
            val imagePath = getImageMatchedPath(activity, qqShareParam.imageUrl)
            // A single-element list. If the file lookup fails, the original imageUrl string is
            // used instead.
            val imageUriList = arrayListOf(imagePath ?: qqShareParam.imageUrl)
            bundle.putStringArrayList("imageUrl", imageUriList)
            tencentInstance?.publishToQzone(activity, bundle, qqShareListener)
            return
        }

        if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            //用户未设置 Image 时，使用本地缓存的图片文件
            val bundle = Bundle()
            bundle.putInt("req_type", 3)
            bundle.putString("summary", qqShareParam.contentText)
            val list = arrayListOf(ShareManager.instance.internalCacheImageDataFilePath)
            bundle.putStringArrayList("imageUrl", list)
            tencentInstance?.publishToQzone(activity, bundle, qqShareListener)
            return
        }

        if (!qqShareParam.videoUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("req_type", 4)
            bundle.putString("videoPath", qqShareParam.videoUrl)
            tencentInstance?.publishToQzone(activity, bundle, qqShareListener)
            return
        }

        if (!qqShareParam.linkUrl.isNullOrEmpty()) {
            val bundle = Bundle()
            bundle.putInt("req_type", 1)
            bundle.putString("targetUrl", qqShareParam.linkUrl)
            bundle.putString("title", qqShareParam.linkTitle)
            bundle.putString("summary", qqShareParam.linkSummary)
            if (!qqShareParam.linkThumbUri.isNullOrEmpty()) {
                val imagePath = getImageMatchedPath(activity, qqShareParam.linkThumbUri)
                if (imagePath != null) {
                    val list = arrayListOf(imagePath)
                    bundle.putStringArrayList("imageUrl", list)
                }
            } else if (!ShareManager.instance.internalCacheThumbDataFilePath.isNullOrEmpty()) {
                // The cached thumbnail is used only when linkThumbUri is empty, the same rule as
                // on the session path.
                val list = arrayListOf(ShareManager.instance.internalCacheThumbDataFilePath)
                bundle.putStringArrayList("imageUrl", list)
            }
            // Links use shareToQzone. Every other QZone path uses publishToQzone.
            tencentInstance?.shareToQzone(activity, bundle, qqShareListener)
            return
        }

        //纯文本-当做是说说来处理
        val bundle = Bundle()
        // The text fallback is reached only when no image, cached image, video or link is set.
        // After checkValid has passed, contentText is then non-empty.
        bundle.putInt("req_type", 3)
        bundle.putString("summary", qqShareParam.contentText)
        tencentInstance?.publishToQzone(activity, bundle, qqShareListener)
    }

    /**
     * 返回本地存在的图片路径，否则返回 null
     */
    private fun getImageMatchedPath(activity: Activity, imagePath: String?): String? {
        if (!imagePath.isNullOrEmpty()) {
            try {
                // A Uri that FileUtils cannot match falls back to the string itself. The path is
                // returned only if a file exists there. Parse or lookup exceptions are logged and
                // produce null.
                val path = FileUtils.getMatchedPath(activity, Uri.parse(imagePath)) ?: imagePath
                if (File(path).exists()) {
                    return path
                }
            } catch (e: Exception) {
                XDLogger.w("QQ Share getImagePath error : ${e.message}")
            }
        }
        return null
    }

    /**
     * Reports the result, then drops the instance and listener. Any later share needs a fresh
     * checkValid, otherwise the SDK calls are skipped.
     */
    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        callback.onShareResult(result)
        tencentInstance = null
        qqShareListener = null
    }

}
