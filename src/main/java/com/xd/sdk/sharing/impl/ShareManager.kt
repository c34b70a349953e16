/*
 * Coordinates a share request and its result. The share method stores the caller's callback and
 * deletes earlier cached image files. When the parameter carries raw image or thumbnail bytes
 * instead of a URI, it first saves them to a cache file and launches ShareActivity from the save
 * callback. ShareActivity reports back to the singleton's handleShareResult, which maps the
 * ShareResult onto the caller's XDGShareCallback. It then drops that callback and deletes the
 * cached files unless a Success asks to keep them. getShareImpl maps a platform type to a fresh
 * implementation.
 */
package com.xd.sdk.sharing.impl

import android.app.Activity
import android.content.Context
import com.xd.sdk.common.utils.BitmapUtil
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.AbsShareParam
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.SharePlatformType
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.XDGShareCallback
import com.xd.sdk.sharing.impl.douyin.DouYinShareImpl
import com.xd.sdk.sharing.impl.facebook.FacebookShareImpl
import com.xd.sdk.sharing.impl.ins.InstagramShareImpl
import com.xd.sdk.sharing.impl.kwai.KuaiShouShareImpl
import com.xd.sdk.sharing.impl.line.LineShareImpl
import com.xd.sdk.sharing.impl.qq.QQShareImpl
import com.xd.sdk.sharing.impl.qq.QQShareParam
import com.xd.sdk.sharing.impl.sina.WeiboShareImpl
import com.xd.sdk.sharing.impl.taptap.TapTapShareImpl
import com.xd.sdk.sharing.impl.tiktok.TikTokShareImpl
import com.xd.sdk.sharing.impl.twitter.TwitterShareImpl
import com.xd.sdk.sharing.impl.wx.WeChatShareImpl
import com.xd.sdk.sharing.impl.wx.WeChatShareParam
import com.xd.sdk.sharing.impl.xhs.XhsShareImpl
import java.io.File
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

class ShareManager {

    // when set, the pending share is reported as cancelled once ShareActivity resumes
    var shouldCancelShareOnResume = false

    /**
     * Path of the file saved from imageData. It is set only after a save returned a non-empty
     * path, and cleared at the start of each share and after deletion.
     */
    var internalCacheImageDataFilePath: String? = null

    /**
     * Path of the saved thumbnail. It is assigned whatever the save returned, which may be null
     * when saving failed.
     */
    var internalCacheThumbDataFilePath: String? = null

    /**
     * Only one callback is held. Calling share again before a result arrives replaces it, so the
     * earlier caller is never answered.
     */
    private var shareCallback: XDGShareCallback? = null

    fun share(activity: Activity?, shareParam: ISharePlatformParam, callback: XDGShareCallback?) {
        // A null activity is answered directly with code -1. No callback is stored and the cache
        // is left untouched.
        if (activity == null) {
            XDLogger.w("share error : activity is null")
            callback?.onFailed(-1, "share param: activity can't be null")
            return
        }
        // The callback is stored before any asynchronous save, so a save failure can still reach
        // the caller through handleShareResult.
        shareCallback = callback
        // Removes image files left over from earlier shares before new ones are written, and
        // forgets their paths, which a share that kept its file still holds.
        makeSureSDKCacheFileDeleted(activity)
        internalCacheImageDataFilePath = null
        internalCacheThumbDataFilePath = null
        if (shareParam is AbsShareParam<*, *>) {
            val imageUrl = shareParam.imageUrl
            val imageData = shareParam.imageData
            // Bytes are used only when no URL is given. With imageUrl null or "" and 3 bytes of
            // data, the data is saved; with a non-empty imageUrl, imageData is ignored.
            if ((imageUrl.isNullOrEmpty()) && imageData?.isNotEmpty() == true) {
                // 需要先把 imageData 保存到硬盘上
                BitmapUtil.saveImageDataInCache(activity, imageData) { fileUri, error ->
                    if (error != null) {
                        XDLogger.w("shareByImageData error : ${error.message}")
                    }
                    // A failed image save ends the share here with code -1 and cache cleanup;
                    // ShareActivity is never launched.
                    if (fileUri.isNullOrEmpty()) {
                        handleShareResult(
                            ShareResult.Failed(
                                -1,
                                "image data save failed: ${error?.message ?: "unknown error"}"
                            )
                        )
                        return@saveImageDataInCache
                    }
                    this.internalCacheImageDataFilePath = fileUri
                    ShareActivity.launchActivity(activity, shareParam)
                }
                // The launch happens later inside the save callback, so the method must not fall
                // through to the other branches.
                return
            }
            // 根据各平台参数特异化处理
            if (shareParam is WeChatShareParam &&
                shareParam.linkThumbUri.isNullOrEmpty() &&
                shareParam.linkThumbData?.isEmpty() == false
            ) {
                BitmapUtil.saveImageDataInCache(
                    activity, shareParam.linkThumbData as ByteArray
                ) { fileUri, error ->
                    if (error != null) {
                        XDLogger.w("share WeChat by linkThumbData error : ${error.message}")
                    }
                    this.internalCacheThumbDataFilePath = fileUri
                    ShareActivity.launchActivity(activity, shareParam)
                }
                return
            }
            // QQ follows the same rule as WeChat: thumbnail bytes are saved only when no thumbnail
            // URI is set.
            if (shareParam is QQShareParam &&
                shareParam.linkThumbUri.isNullOrEmpty() &&
                shareParam.linkThumbData?.isEmpty() == false
            ) {
                BitmapUtil.saveImageDataInCache(
                    activity, shareParam.linkThumbData as ByteArray
                ) { fileUri, error ->
                    if (error != null) {
                        XDLogger.w("share QQ by linkThumbData error : ${error.message}")
                    }
                    this.internalCacheThumbDataFilePath = fileUri
                    ShareActivity.launchActivity(activity, shareParam)
                }
                return
            }
            // Nothing needs saving, so the activity starts at once.
            ShareActivity.launchActivity(activity, shareParam)
        }
    }

    /**
     * 分享结果
     */
    fun handleShareResult(shareResult: ShareResult) {
        // Only a Success result can keep the cached files; Cancel and Failed always trigger
        // deletion.
        var needDelImageData = true
        // With no stored callback, the result is not passed on, but cached files are still
        // cleared.
        shareCallback?.let {
            when (shareResult) {
                is ShareResult.Success -> {
                    XDLogger.i("ShareResult.Success")
                    it.onSuccess()
                    needDelImageData = shareResult.deleteCacheFile
                }

                ShareResult.Cancel -> {
                    XDLogger.i("ShareResult.Cancel")
                    it.onCancel()
                }

                is ShareResult.Failed -> {
                    XDLogger.i("ShareResult.Failed(code=${shareResult.code}, message='${shareResult.message}')")
                    it.onFailed(shareResult.code, shareResult.message)
                }
            }
        }
        // Clearing the callback means any further result for this share reaches no caller.
        shareCallback = null
        if (needDelImageData) {
            clearInternalCacheImageData()
        }
    }

    /**
     * 删除 SDK 内部缓存的图片文件
     */
    private fun clearInternalCacheImageData() {
        internalCacheImageDataFilePath?.let {
            try {
                // File.delete returns false rather than throwing for a missing file, so the path
                // is still cleared. The path survives only if delete throws.
                val deleteResult = File(it).delete()
                XDLogger.i("clearInternalCacheImageData deleteResult : $deleteResult")
                internalCacheImageDataFilePath = null
            } catch (e: Exception) {
                XDLogger.w("clearInternalCacheImageData error : ${e.message}")
            }
        }
        internalCacheThumbDataFilePath?.let {
            try {
                val deleteResult = File(it).delete()
                XDLogger.i("clearInternalCacheThumbData deleteResult : $deleteResult")
                internalCacheThumbDataFilePath = null
            } catch (e: Exception) {
                XDLogger.w("clearInternalCacheThumbData error : ${e.message}")
            }
        }
    }

    /**
     * Runs at the start of every share, so files kept by an earlier Success are removed before new
     * ones are written.
     */
    private fun makeSureSDKCacheFileDeleted(context: Context) {
        BitmapUtil.deleteAllImageDataFiles(context)
    }

    companion object {
        @JvmStatic
        val instance: ShareManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ShareManager() }

        @JvmStatic
        fun getShareImpl(platform: SharePlatformType) : AbsShare{
            return when (platform) {
                SharePlatformType.XHS -> XhsShareImpl()
                SharePlatformType.DouYin -> DouYinShareImpl()
                SharePlatformType.QQ -> QQShareImpl()
                SharePlatformType.WeChat -> WeChatShareImpl()
                SharePlatformType.Weibo -> WeiboShareImpl()
                SharePlatformType.Facebook -> FacebookShareImpl()
                SharePlatformType.Twitter -> TwitterShareImpl()
                SharePlatformType.Line -> LineShareImpl()
                SharePlatformType.TapTap -> TapTapShareImpl()
                SharePlatformType.TikTok -> TikTokShareImpl()
                SharePlatformType.Instagram -> InstagramShareImpl()
                SharePlatformType.KuaiShou -> KuaiShouShareImpl()
            }
        }
    }
}
