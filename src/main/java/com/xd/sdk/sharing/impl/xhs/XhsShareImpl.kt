/*
 * Shares a note with video and/or images to the Xiaohongshu app through its share SDK. Callers run
 * checkValid first: it needs an app id from XDConfigManager, some content and the installed app,
 * and it reports ShareResult.Failed when any is missing. When all three are present it registers
 * the SDK with that app id. doShare then installs an SDK-wide share callback, builds an XhsNote
 * from the XhsShareParam and the image path cached on ShareManager, and starts the share. That
 * callback turns the SDK outcome into a ShareResult, and release clears it again.
 */
package com.xd.sdk.sharing.impl.xhs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.xd.sdk.common.XDConfig
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.FileUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean
import java.io.File

/**
 * ＃实现小红书分享能力
 * 支持视频、图片的分享。
 */
class XhsShareImpl : AbsShare() {
    override fun checkValid(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback): Boolean {
        // 检查配置
        val config: XDConfig? = XDConfigManager.getInstance().xdConfig
        val appId: String? = config?.xhsConfig?.appId
        // isNullOrEmpty smart-casts appId to a non-null String, which is what registerApp receives
        // further down.
        if (appId.isNullOrEmpty()) {
            val errMsg = "XHS app_id not found, check XDConfig.json file"
            callback.onShareResult(ShareResult.Failed(-1, errMsg))
            return false
        }

        // 检查分享内容参数
        var isValid: Boolean = true
        // Content counts as present when any one of imageUrl, the ShareManager cached image path
        // or videoUrl is non-empty, so a video-only share with no image passes. Params of any
        // other type skip this check.
        if ((shareParam is XhsShareParam)) {
            if (shareParam.imageUrl.isNullOrEmpty()) {
                if (ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty() && shareParam.videoUrl.isNullOrEmpty()) {
                    callback.onShareResult(ShareResult.Failed(-1, "XHS share param is empty"))
                    isValid = false
                }
            }
        }
        if (!isValid) {
            return false
        }

        // 检查小红书是否已安装
        if (!XhsShareSdkTools.isXhsInstalled(activity)) {
            // Error codes used in this class: -1 for config or content problems, -3 when the app
            // is missing, and -4 for share failures reported in doShare.
            val errMsg = "XHS is not installed"
            callback.onShareResult(ShareResult.Failed(-3, errMsg))
            return false
        }

        // 注册 XhsSDK
        XhsShareSdk.registerApp(
            activity, appId,
            XhsShareGlobalConfig()
                .setEnableLog(EnvHelper.isLogDebuggable())
                .setClearCacheWhenShareComplete(true)
                .setFileProviderAuthority(activity.packageName + ".fileprovider"),
            object :
                XhsShareRegisterCallback {
                // Registration success is only logged when debug logging is on; a failure is
                // always logged, and neither result reaches the share callback.
                override fun onSuccess() {
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("Share XHS register success")
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String?, exception: Exception?) {
                    // 不上报异常
                    XDLogger.e("Share XHS register failed, code: " + errorCode + ", msg: " + errorMessage + ", exception: " + exception)
                }
            })

        // Returned as soon as registerApp has been called, without waiting for its callback. The
        // SDK was told to clear its cache after a share and to use the authority packageName +
        // ".fileprovider" for files.
        return true
    }

    /**
     * Expects checkValid to have returned true, so the SDK is registered. The callback set here is
     * SDK-wide state: the next doShare replaces it and release clears it after each outcome.
     */
    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        //设置分享回调
        XhsShareSdk.setShareCallback(object : XhsShareCallback {
            override fun onSuccess(sessionId: String?) {
                XDLogger.i("Share XHS sessionId:$sessionId success")
                callback.onShareResult(ShareResult.Success())
                release()
            }

            @Deprecated("Deprecated in Java", replaceWith = ReplaceWith(""))
            override fun onError(sessionId: String, errorCode: Int, errorMessage: String, throwable: Throwable?) {
                release()
            }

            override fun onError2(
                sessionId: String,
                newErrorCode: Int,
                oldErrorCode: Int,
                errorMsg: String,
                throwable: Throwable?
            ) {
                XDLogger.e(
                    "Share XHS onError2 sessionId:" + sessionId + ", newErrorCode:" + newErrorCode + ", oldErrorCode:" + oldErrorCode + ", errorMsg:" + errorMsg + ", throwable:" + throwable
                )

                // The SDK cancel code becomes ShareResult.Cancel. Any other newErrorCode is
                // wrapped as Failed(-4) with the SDK code and message put into the text.
                if (newErrorCode == ERROR_CODE_SHARE_CANCEL) {
                    callback.onShareResult(ShareResult.Cancel)
                } else {
                    callback.onShareResult(ShareResult.Failed(-4, "XHS share failed, code: $newErrorCode, msg: $errorMsg"))
                }
                release()
            }
        })

        val param: XhsShareParam = (shareParam as XhsShareParam)
        // Title and content text go onto the note unchanged, and null values are passed to the SDK
        // setters as they are.
        val note: XhsNote = XhsNote()
        note.setTitle(param.title)
        note.setContent(param.contentText)
        // 视频
        if (!param.videoUrl.isNullOrEmpty()) {
            // A local file path is used when the URI resolves to an existing file; otherwise the
            // original videoUrl string goes to the SDK.
            val videoPath = getMediaMatchedPath(activity, param.videoUrl)
            val video = XhsVideoResourceBean.fromUrl(videoPath ?: param.videoUrl)
            note.setVideoInfo(XhsVideoInfo(video))
        }
        // 图片通过 uri 分享，优先级高
        if (!param.imageUrl.isNullOrEmpty()) {
            // An explicit imageUrl wins over the image file cached on ShareManager. Only one image
            // is ever attached, and it can sit on the same note as a video.
            val uri: String = param.imageUrl!!
            val imagePath = getMediaMatchedPath(activity, uri)
            val imageList = arrayListOf(XhsImageResourceBean.fromUrl(imagePath ?: uri))
            note.setImageInfo(XhsImageInfo(imageList))
        } else if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            // Reached only when imageUrl is empty; the cached path is passed as it is, without the
            // existence check that getMediaMatchedPath does.
            val imageList = arrayListOf(XhsImageResourceBean.fromUrl(ShareManager.instance.internalCacheImageDataFilePath))
            note.setImageInfo(XhsImageInfo(imageList))
        }
        XhsShareSdk.shareNote(activity, note)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * 获取实际路径，如果是文件uri则进行转换获取实际路径；文件不存在时返回 null
     *
     * @param context  [Context]
     * @param imageUrl 媒体 uri 或路径
     */
    private fun getMediaMatchedPath(context: Context, imageUrl: String?): String? {
        // Returns null for null or empty input, for a path whose file does not exist, and when
        // parsing or lookup throws. Callers then fall back to the raw string.
        var path: String? = null
        if (!imageUrl.isNullOrEmpty()) {
            try {
                // 如果是 uri，则转换为实际路径
                val matchedPath = FileUtils.getMatchedPath(context, Uri.parse(imageUrl)) ?: imageUrl
                // When FileUtils.getMatchedPath gives null, the input string itself is checked as
                // a plain file path.
                if (File(matchedPath).exists()) {
                    path = matchedPath
                }
            } catch (e: Exception) {
                XDLogger.w("Xhs Share getImagePath error : ${e.message}")
            }
        }
        return path
    }

    /**
     * Drops the SDK's reference to this share's callback object; each of the three callback
     * methods in doShare calls it.
     */
    fun release() {
        XhsShareSdk.setShareCallback(null)
    }

    /**
     * The SDK's newErrorCode for a user who cancels inside the Xiaohongshu share page; onError2
     * compares against it.
     */
    companion object {
        /** 用户在 XHS 分享页面中取消  */
        private const val ERROR_CODE_SHARE_CANCEL: Int = -20400003
    }
}
