/*
 * Checks and runs a share through the TapTap SDK wrapper and reports the outcome to an
 * InternalCallback. checkValid rejects a TapTapShareParam that has no app id, or that has no
 * image, cached image path, title or text. doShare builds ShareOptions from the param, attaching
 * at most one footer image. It then calls TapSDKWrapper.share and turns the returned code into a
 * ShareResult. Both methods report through sendResult. The cached image path comes from the shared
 * ShareManager.instance.
 */
package com.xd.sdk.sharing.impl.taptap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xd.sdk.taptap.wrapper.model.ShareOptions
import com.xd.sdk.taptap.wrapper.model.ShareResultCode

internal class TapTapShareImpl: AbsShare() {

    /**
     * Returns false only after sending a Failed(-1) result. A param of any other type passes with
     * no checks.
     */
    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        if (shareParam is TapTapShareParam) {
            if ((shareParam.appId).isNullOrEmpty()) {
                sendResult(callback, ShareResult.Failed(-1, "TapTap app id not set"))
                return false
            }
            // The check passes if any one of the four sources is non-empty, so a param with only a
            // title set is accepted without an image. The cached file path counts here because
            // doShare falls back to it.
            if (shareParam.imageUrl.isNullOrEmpty()
                && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()
                && shareParam.title.isNullOrEmpty()
                && shareParam.contentText.isNullOrEmpty()
            ) {
                sendResult(callback, ShareResult.Failed(-1, "TapTap share param is empty"))
                return false
            }
            return true
        }
        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        val param = shareParam as TapTapShareParam
        // Holds at most one URI. imageUrl wins over the cached file path. If getMediaUri returns
        // null, the list stays empty and the share still goes ahead without an image.
        val imageUris: ArrayList<Uri> = ArrayList(1)
        if (!param.imageUrl.isNullOrEmpty()) {
            val imageUri = ShareInternalUtility.getMediaUri(activity, param.imageUrl)
            if (imageUri != null) {
                imageUris.add(imageUri)
            }
        } else if (!ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            val imageUri = ShareInternalUtility.getMediaUri(
                activity, ShareManager.instance.internalCacheImageDataFilePath)
            if (imageUri != null) {
                imageUris.add(imageUri)
            }
        }
        // Null title, text, hashtag and group fields become empty strings. appId and failUrl are
        // passed through unchanged.
        val taptapParam = ShareOptions(
            param.title ?: "",
            param.contentText ?: "",
            param.hashtagIds ?: "",
            groupLabelId = param.groupLabelId ?: "",
            appId = param.appId,
            footerImageUrls = imageUris,
            failUrl = param.failUrl
        )
        // The when covers all four ShareResultCode values, so it needs no else branch. Unsupported
        // and Unknown both use code -4 and differ only in their message.
        val shareResult = when(TapSDKWrapper.share(activity, taptapParam)) {
            ShareResultCode.Success -> {
                ShareResult.Success(false)
            }
            ShareResultCode.NotInstalled -> {
                ShareResult.Failed(-3, "TapTap is not installed")
            }
            ShareResultCode.Unsupported -> {
                ShareResult.Failed(-4, "TapTap version outdated")
            }
            ShareResultCode.Unknown -> {
                ShareResult.Failed(-4, "TapTap share failed")
            }
        }
        sendResult(callback, shareResult)
    }

    /**
     * A null callback means the result is silently dropped.
     */
    private fun sendResult(callback: InternalCallback?, result: ShareResult) {
        callback?.onShareResult(result)
    }

    /**
     * Left empty because the outcome comes from the return value of TapSDKWrapper.share, not from
     * an activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

}
