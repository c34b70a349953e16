/*
 * Shares a video or image to the Instagram feed by launching a chooser for an ACTION_SEND intent
 * bound to the Instagram package, then turns the activity result into a ShareResult. checkValid
 * stores the caller's callback in mInternalCallback and must run before doShare and
 * onActivityResult, because every result goes through sendResult, which reads that field.
 * Validation and intent building check media in the same order: videoUrl, then imageUrl, then the
 * ShareManager cached image path.
 */
package com.xd.sdk.sharing.impl.ins

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

class InstagramShareImpl : AbsShare() {

    /**
     * Set only in checkValid and cleared after the first result, so each stored callback receives
     * at most one result.
     */
    private var mInternalCallback: InternalCallback? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        mInternalCallback = callback
        if (shareParam is InstagramShareParam) {
            if (!ShareInternalUtility.isAppInstalled(activity, shareParam.platform)) {
                sendResult(ShareResult.Failed(-3, "Instagram is not installed"))
                return false
            }
            // Fails only when all three media sources are null or empty, the same three that
            // createShareToFeedIntent falls back through.
            if (shareParam.videoUrl.isNullOrEmpty() && shareParam.imageUrl.isNullOrEmpty() && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
                sendResult(ShareResult.Failed(-1, "Instagram share param is empty"))
                return false
            }
        }
        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        // The callback parameter is not used here; failures from building the intent and from
        // resolving it both go to the callback stored by checkValid.
        createShareIntent(activity, shareParam as InstagramShareParam)
            .onFailure {
                sendResult(ShareResult.Failed(-4, it.message ?: "Unknown error"))
            }
            .onSuccess { intent ->
                if (activity.packageManager.resolveActivity(intent, 0) != null) {
                    // No result is sent at this point; it arrives later in onActivityResult under
                    // the same REQUEST_CODE.
                    activity.startActivityForResult(intent, REQUEST_CODE)
                } else {
                    sendResult(ShareResult.Failed(-3, "Cannot resolve Instagram Share Intent"))
                }
            }
    }

    private fun createShareIntent(activity: Activity, shareParam: InstagramShareParam): Result<Intent> {
        // 目前只支持分享到 Feed
        return createShareToFeedIntent(activity, shareParam)
    }

    private fun createShareToFeedIntent(activity: Activity, shareParam: InstagramShareParam): Result<Intent> {
        val feedIntent = Intent(Intent.ACTION_SEND)
        var path: String? = null
        val type: String
        if (!shareParam.videoUrl.isNullOrEmpty()) {
            type = "video/*"
            path = shareParam.videoUrl
        } else if (!shareParam.imageUrl.isNullOrEmpty()) {
            type = "image/*"
            path = shareParam.imageUrl
        } else {
            type = "image/*"
            path = ShareManager.instance.internalCacheImageDataFilePath
        }

        // Reachable only through the fallback branch, when the cached image path is also null or
        // empty.
        if (path.isNullOrEmpty()) {
            return Result.failure(IllegalArgumentException("Share Instagram Failed, Invalid media path"))
        }

        return generateWrapShareUri(activity, path)
            .map { uri ->
                feedIntent.type = type
                feedIntent.putExtra(Intent.EXTRA_STREAM, uri)
                feedIntent.setPackage("com.instagram.android")
                Intent.createChooser(feedIntent, "Share to Instagram")
            }
    }

    /**
     * Fails, with the path in the message, when the path is null or empty or when getMediaUri
     * gives null.
     */
    private fun generateWrapShareUri(activity: Activity, mediaPath: String?): Result<Uri> {
        val mediaUri = if (!mediaPath.isNullOrEmpty()) {
            ShareInternalUtility.getMediaUri(activity, mediaPath)
        } else {
            null
        }
        return if (mediaUri != null) {
            Result.success(mediaUri)
        } else {
            Result.failure(IllegalArgumentException("Invalid media path: $mediaPath"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        XDLogger.i("Share Instagram onActivityResult requestCode: $requestCode, resultCode: $resultCode, data: $data")
        // Results for other request codes are ignored and send nothing.
        if (requestCode == REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    sendResult(ShareResult.Success(false))
                }
                Activity.RESULT_CANCELED -> {
                    sendResult(ShareResult.Cancel)
                }
                else -> {
                    sendResult(ShareResult.Failed(-4, "Instagram share failed: resultCode $resultCode"))
                }
            }
        }
    }

    private fun sendResult(result: ShareResult) {
        mInternalCallback?.onShareResult(result)
        mInternalCallback = null
    }

    companion object {
        private const val REQUEST_CODE = 1001
    }
}
