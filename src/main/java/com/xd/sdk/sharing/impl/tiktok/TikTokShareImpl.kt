/*
 * Shares a video or image to TikTok through the TikTok open SDK and reports the outcome as a
 * ShareResult. checkValid rejects a missing client key or empty media, stores the callback and a
 * weak activity reference, and listens for local broadcast result codes. doShare then sends the
 * request and also listens for a system broadcast that it treats as success. Every outcome passes
 * through sendResult, which resets ShareManager's flag and unregisters the system receiver through
 * the stored activity, so checkValid must run first.
 */
package com.xd.sdk.sharing.impl.tiktok

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.tiktok.open.sdk.share.Format
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.ShareApi
import com.tiktok.open.sdk.share.ShareRequest
import com.tiktok.open.sdk.share.model.MediaContent
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility
import java.lang.ref.WeakReference

class TikTokShareImpl: AbsShare() {

    companion object {
        private const val ACTION_STAY_IN_TT = "com.aweme.opensdk.action.stay.in.dy"
    }

    private val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    // 需要回调
    private var callback: InternalCallback? = null

    // 停留在TikTok时的广播接收器
    private var stayInTTBroadcastReceiver: BroadcastReceiver? = null

    // 造成内存泄漏，需要不用时释放掉
    private var weakRefAty: WeakReference<Activity>? = null

    /**
     * A failed ShareApi.share call reports Failed(-4) at once. Otherwise the call returns after
     * arming a 200 ms delayed flag and a receiver, and the result arrives later through a
     * broadcast.
     */
    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        val reqParam = (shareParam as TikTokShareParam)
        val clientKey = XDConfigManager.getInstance().getXdConfig()?.tikTokConfig?.clientKey ?: ""

        val mediaContent = generateMediaContent(activity, reqParam)
        val shareRequest = ShareRequest(
            clientKey,
            mediaContent,
            Format.DEFAULT,
            activity.packageName,
            TikTokShareActivity::class.java.name
        )
        val shareApi = ShareApi(activity)

        val success = shareApi.share(shareRequest)
        if (!success) {
            sendResult(callback, ShareResult.Failed(-4, "TikTok is not installed or share request is invalid."))
        } else {
            // 此处直接设置延时
            mHandler.postDelayed({
                // The flag is raised only 200 ms after sending. sendResult removes this runnable
                // if a result comes first, so a late run cannot set the flag back to true.
                ShareManager.instance.shouldCancelShareOnResume = true
            }, 200)

            // Receiving this action counts as success even without a local result code. The
            // receiver is kept in a field so sendResult can unregister it.
            stayInTTBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == ACTION_STAY_IN_TT) {
                        XDLogger.i("TikTokShare stay in TT, share success")
                        sendResult(callback, ShareResult.Success())
                    }
                }
            }
            // From API 33, registerReceiver takes an export flag, and RECEIVER_EXPORTED lets
            // broadcasts from other apps reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(stayInTTBroadcastReceiver, IntentFilter(ACTION_STAY_IN_TT), Context.RECEIVER_EXPORTED)
            } else {
                activity.registerReceiver(stayInTTBroadcastReceiver, IntentFilter(ACTION_STAY_IN_TT))
            }
        }
    }

    /**
     * Picks media in a fixed order: the video path, then imageUrl, then ShareManager's cached
     * image, else an image request with an empty list. For example, a param with both a video and
     * an image shares only the video.
     */
    private fun generateMediaContent(activity: Activity, shareParam: TikTokShareParam): MediaContent {
        // Grants read access on the Uri to both listed packages.
        fun grantPkgUriPermission(uri: Uri) {
            activity.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.grantUriPermission("com.ss.android.ugc.trill", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // 先处理视频
        var videoFilePath = shareParam.getVideoUrl()
        if (!videoFilePath.isNullOrEmpty()) {
            // When getMediaUri yields no Uri, the original path string is sent unchanged.
            videoFilePath = ShareInternalUtility.getMediaUri(activity, videoFilePath) { grantableUri ->
                grantPkgUriPermission(grantableUri)
            }?.toString() ?: videoFilePath

            return MediaContent(MediaType.VIDEO, arrayListOf(videoFilePath))
        }

        // 再处理图片
        var imageFilePath = shareParam.imageUrl
        if (!imageFilePath.isNullOrEmpty()) {
            imageFilePath = ShareInternalUtility.getMediaUri(activity, imageFilePath) { grantableUri ->
                grantPkgUriPermission(grantableUri)
            }?.toString() ?: imageFilePath

            return MediaContent(MediaType.IMAGE, arrayListOf(imageFilePath))
        }

        // 最后看是否有缓存图片
        if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            // Unlike the two paths above, a cached file with no Uri is dropped rather than sent as
            // a raw path, and selection falls through to the empty list.
            val imagePath = ShareInternalUtility.getMediaUri(activity, ShareManager.instance.internalCacheImageDataFilePath) { grantableUri ->
                grantPkgUriPermission(grantableUri)
            }?.toString()
            if (!imagePath.isNullOrEmpty()) {
                return MediaContent(MediaType.IMAGE, arrayListOf(imagePath))
            }
        }

        return MediaContent(MediaType.IMAGE, arrayListOf())
    }

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        val clientKey = XDConfigManager.getInstance().getXdConfig()?.tikTokConfig?.clientKey
        if (clientKey.isNullOrEmpty()) {
            // This is reported straight to the callback because nothing has been stored yet for
            // sendResult to clear.
            callback.onShareResult(ShareResult.Failed(-1, "TikTok client_key not found, check XDConfig.json file"))
            return false
        }

        this.callback = callback
        this.weakRefAty = WeakReference(activity)
        // The empty-media check applies only to TikTokShareParam; other parameter types pass it.
        if (shareParam is TikTokShareParam) {
            if (shareParam.imageUrl.isNullOrEmpty()
                && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()
                && shareParam.getVideoUrl().isNullOrEmpty()) {
                // sendResult clears the callback and activity just stored. No system receiver
                // exists yet, so nothing is unregistered.
                sendResult(callback, ShareResult.Failed(-1, "Tiktok share param is empty"))
                return false
            }
        }

        // 0: 成功, -2: 失败, -1: 取消
        SimpleLocalBroadcastManager.getBroadCastManager("com.xd.sharing.mix.share.broadcast")
            .registerReceiver { code, map ->
                when (code) {
                    // Codes other than 0, -2 and -1 are ignored and produce no result.
                    0 -> {
                        sendResult(callback, ShareResult.Success())
                    }

                    -2 -> {
                        // The SDK error is wrapped as Failed(-4). A null map makes each
                        // placeholder print null, as in code: null, msg: null.
                        sendResult(
                            callback,
                            ShareResult.Failed(-4, "TikTok share failed, code: ${map?.get("errorCode")}, msg: ${map?.get("errorMsg")}, extras: ${map?.get("extras")}")
                        )
                    }

                    -1 -> {
                        sendResult(callback, ShareResult.Cancel)
                    }
                }
            }
        return true
    }

    /**
     * Left empty because the outcome arrives through the broadcast receivers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        mHandler.removeCallbacksAndMessages(null)
        callback.onShareResult(result)
        ShareManager.instance.shouldCancelShareOnResume = false
        stayInTTBroadcastReceiver?.let {
            // The activity is held weakly. If it has been collected, unregister is skipped and
            // only the field is cleared.
            weakRefAty?.get()?.unregisterReceiver(it)
        }
        stayInTTBroadcastReceiver = null
        weakRefAty = null
        this.callback = null
    }
}
