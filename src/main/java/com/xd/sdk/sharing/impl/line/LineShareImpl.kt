/*
 * Shares to the LINE app by handing a chooser an ACTION_SEND intent limited to LINE's package,
 * started for a result. checkValid runs first: it rejects a LineShareParam with nothing to share,
 * and any call when LINE is missing. Only on success does it store the callback that
 * onActivityResult later reports to. doShare then picks one payload, and every outcome goes
 * through sendResult, which also drops the stored callback.
 */
package com.xd.sdk.sharing.impl.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

class LineShareImpl : AbsShare() {
    companion object {
        /**
         * The image share and the text share both use this request code, so onActivityResult
         * answers either one.
         */
        private const val LINE_SHARE_IMAGE_QUEST_CODE = 7001

        private const val LINE_PACKAGE_NAME = "jp.naver.line.android"
    }

    /**
     * Set only when checkValid passes and cleared by every sendResult. Once a result has been
     * sent, a later onActivityResult delivers nothing.
     */
    private var callback: InternalCallback? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        // The empty check applies only to LineShareParam; other param types go straight to the
        // install check. Any one of image URL, cached image path, link or text is enough to pass.
        if (shareParam is LineShareParam) {
            if (shareParam.imageUrl.isNullOrEmpty()
                    &&ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()
                && shareParam.linkUrl.isNullOrEmpty()
                && shareParam.contentText.isNullOrEmpty()) {
                sendResult(callback, ShareResult.Failed(-1,"Line share param is empty"))
                return false
            }
        }
        if (!isLINEAppInstalled(activity)) {
            sendResult(callback, ShareResult.Failed(-3,"Line is not installed"))
            return false
        }
        this.callback = callback
        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        try {
            // A param of another type makes this cast throw, and the catch below reports that as
            // -4.
            shareParam as LineShareParam
            // Payload precedence is imageUrl, then the cached image file, then text. The first one
            // present wins and the rest are ignored, so text is never sent alongside an image.
            if (!shareParam.imageUrl.isNullOrEmpty()) {
                val imageUri = ShareInternalUtility.getMediaUri(activity, shareParam.imageUrl)
                if (imageUri == null) {
                    sendResult(callback, ShareResult.Failed(-1,"Line share failed, imageUrl is invalid"))
                    return
                }
                shareLINEImage(activity, imageUri)
                return
            }
            if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
                val imageUri = ShareInternalUtility.getMediaUri(activity, ShareManager.instance.internalCacheImageDataFilePath)
                if (imageUri == null) {
                    sendResult(callback, ShareResult.Failed(-1,"Line share failed, imageData is invalid"))
                    return
                }
                shareLINEImage(activity, imageUri)
                return
            }

            // Reached only when neither image source was set. This repeats the checkValid rule in
            // case doShare is called without it.
            if (shareParam.linkUrl.isNullOrEmpty() && shareParam.contentText.isNullOrEmpty()) {
                sendResult(callback, ShareResult.Failed(-1,"Line share failed, imageUrl and imageData and linkUrl and content can not be null at the same time"))
                return
            }

            // Joins text and link with one space only when both exist. For example, contentText
            // "Hi" with linkUrl "u" gives "Hi u", while only linkUrl "u" gives "u".
            val contentBuilder = StringBuilder()
            if (!shareParam.contentText.isNullOrEmpty()) {
                contentBuilder.append(shareParam.contentText)
            }
            if (!shareParam.linkUrl.isNullOrEmpty()) {
                if (contentBuilder.isNotEmpty()) {
                    contentBuilder.append(" ")
                }
                contentBuilder.append(shareParam.linkUrl)
            }
            val shareText = contentBuilder.toString()
            shareLINEContentText(activity, shareText)
        } catch (e: Exception) {
            val errorMsg = "Line share failed, error: " + e.message
            XDLogger.e(errorMsg)
            sendResult(callback, ShareResult.Failed(-4, errorMsg))
        }
    }

    private fun shareLINEImage(activity: Activity, imageUri: Uri) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, imageUri)
            type = "image/*"
            setPackage(LINE_PACKAGE_NAME)
        }
        // The chooser title is an empty string. LINE's reply comes back through onActivityResult
        // with the request code above.
        activity.startActivityForResult(Intent.createChooser(shareIntent, ""), LINE_SHARE_IMAGE_QUEST_CODE)
    }

    private fun shareLINEContentText(activity: Activity, content: String) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, content)
            type = "text/plain"
            setPackage(LINE_PACKAGE_NAME)
        }
        activity.startActivityForResult(Intent.createChooser(shareIntent, ""), LINE_SHARE_IMAGE_QUEST_CODE)
    }

    /**
     * getPackageInfo throws when the package is absent, and this method turns that into false.
     */
    private fun isLINEAppInstalled(context: Context): Boolean {
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(LINE_PACKAGE_NAME, 0) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Other request codes are ignored, which leaves the stored callback in place for the LINE
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == LINE_SHARE_IMAGE_QUEST_CODE) {
            // 这里没法通过resultCode判断，只能默认认为都是成功
            sendResult(callback, ShareResult.Success(false))
        }
    }

    /**
     * Clears the stored callback even when the result went to a callback passed in directly, as
     * doShare does.
     */
    private fun sendResult(callback: InternalCallback?, result: ShareResult) {
        callback?.onShareResult(result)
        this.callback = null
    }

}
