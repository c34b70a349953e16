/*
 * Shares an image, a video or a link through the Facebook share dialog. checkValid must run first:
 * it rejects missing app credentials or empty parameters, initializes the Facebook SDK once, and
 * stores a fresh CallbackManager and the caller's callback. doShare then turns the parameters into
 * one kind of share content and opens a ShareDialog. Results arrive through the dialog's
 * registered FacebookCallback or through onActivityResult, and every path ends in sendResult,
 * which reports once and clears the stored callback, manager and dialog so the next share starts
 * from scratch.
 */
package com.xd.sdk.sharing.impl.facebook

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.ShareMediaContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.facebook.share.widget.ShareDialog
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

class FacebookShareImpl : AbsShare() {

    /**
     * Kept from checkValid so that onActivityResult can still report a cancelled result;
     * sendResult clears it.
     */
    private var mInternalCallback: InternalCallback? = null
    /**
     * Created in checkValid; showShareDialog registers the dialog callback only when this is
     * non-null, so doShare relies on checkValid having run first.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Reused for further show calls until sendResult clears it, which also drops its registered
     * callback.
     */
    private var shareDialog: ShareDialog? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        // Both values are required; a null config or facebookConfig counts as missing because of
        // the safe calls.
        val appId = XDConfigManager.getInstance().xdConfig?.facebookConfig?.appId
        val cienttoken = XDConfigManager.getInstance().xdConfig?.facebookConfig?.clientToken
        if (appId.isNullOrEmpty() || cienttoken.isNullOrEmpty()) {
            sendResult(
                callback,
                ShareResult.Failed(
                    -1,
                    "Facebook app_id or clientToken not found, check XDConfig.json file"
                )
            )
            return false
        }
        // Fails only when the image, the cached image file, the video and the link are all empty;
        // any one of them is enough to continue.
        if (shareParam is FacebookShareParam
            && shareParam.imageUrl.isNullOrEmpty()
            && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()
            && shareParam.videoUrl.isNullOrEmpty()
            && shareParam.linkUrl.isNullOrEmpty()
        ) {
            sendResult(
                callback,
                ShareResult.Failed(
                    -1, "Facebook share param is empty"
                )
            )
            return false
        }
        // Initialization happens only once per process, so later shares reuse the ids set on the
        // first one.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(cienttoken)
            FacebookSdk.sdkInitialize(activity.applicationContext)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            FacebookSdk.fullyInitialize()
        }
        // A new manager for each share, so results from an earlier share are not routed to this
        // callback.
        callbackManager = CallbackManager.Factory.create()
        mInternalCallback = callback
        return true
    }

    /**
     * Picks the first usable source in a fixed order: explicit image, cached image file, video
     * alone, then link. For example, with imageUrl, videoUrl and linkUrl all set, it shares a
     * ShareMediaContent holding the photo and the video, and the link is ignored.
     */
    override fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ) {
        shareParam as FacebookShareParam
        // Converted up front because both image branches add the video alongside the photo when
        // one is present.
        val shareVideo = convert2ShareVideo(activity, shareParam.videoUrl)
        if (shareParam.imageUrl.isNullOrEmpty().not()) {
            val image = convert2SharePhoto(activity, shareParam.imageUrl)
            showShareDialog(
                activity,
                shareVideo?.let {
                    ShareMediaContent.Builder()
                        .addMedium(image)
                        .addMedium(it)
                        .build()
                } ?: SharePhotoContent.Builder()
                    .addPhoto(image)
                    .build(),
                callback
            )
            return
        }

        // Cached image file path from ShareManager, used only when no imageUrl was given.
        val file = ShareManager.instance.internalCacheImageDataFilePath
        if (file.isNullOrEmpty().not()) {
            val sharePhoto = convert2SharePhoto(
                activity,
                ShareManager.instance.internalCacheImageDataFilePath
            )
            showShareDialog(
                activity,
                shareVideo?.let {
                    ShareMediaContent.Builder()
                        .addMedium(sharePhoto)
                        .addMedium(it)
                        .build()
                } ?: SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build(),
                callback
            )
            return
        }

        shareVideo?.let {
            showShareDialog(
                activity,
                ShareVideoContent.Builder()
                    .setVideo(it)
                    .build(),
                callback
            )
            return
        }

        // The link is shared only when there is no image and no resolvable video; linkSummary
        // becomes the quote.
        val linkUrl = shareParam.linkUrl
        if (linkUrl.isNullOrEmpty().not()) {
            showShareDialog(
                activity,
                ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkUrl))
                    .setQuote(shareParam.linkSummary)
                    .build(),
                callback
            )
            return
        }

        // Reached, for example, when only videoUrl was set but no media uri could be obtained for
        // it.
        sendResult(
            callback, ShareResult.Failed(
                -1,
                "ShareType: Facebook, share params can not be converted to Facebook share content, please check"
            )
        )
    }

    /**
     * Returns null for an empty path; otherwise it prefers a media uri, granting the named package
     * read access to it, and decodes the path as a bitmap only when no uri is returned.
     */
    private fun convert2SharePhoto(activity: Activity, imageUrl: String?): SharePhoto? {
        if (imageUrl.isNullOrEmpty()) {
            return null
        }
        // Falls back to decoding the path as a local file when no media uri is available
        val shareImageContent = ShareInternalUtility.getMediaUri(activity, imageUrl) {
            activity.grantUriPermission("com.facebook.katana", it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }?.run {
            SharePhoto.Builder().setImageUrl(this).build()
        } ?: runCatching {
            BitmapFactory.decodeFile(imageUrl)?.run {
                SharePhoto.Builder().setBitmap(this).build()
            }
        }.getOrNull()

        return shareImageContent
    }

    /**
     * Unlike photos there is no local-file fallback, so without a media uri this returns null and
     * doShare moves on to the link.
     */
    private fun convert2ShareVideo(activity: Activity, videoUrl: String?): ShareVideo? {
        if (videoUrl.isNullOrEmpty()) {
            return null
        }

        val shareVideoContent = ShareInternalUtility.getMediaUri(activity, videoUrl) {
            activity.grantUriPermission("com.facebook.katana", it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }?.run {
           ShareVideo.Builder().setLocalUrl(this).build()
        }

        return shareVideoContent
    }

    private fun showShareDialog(
        activity: Activity,
        shareContent: ShareContent<*, *>,
        callback: InternalCallback
    ) {
        // The dialog and its callback are built once per share cycle; the callback keeps the
        // InternalCallback from this first call.
        if (null == shareDialog) {
            shareDialog = ShareDialog(activity)
            callbackManager?.run {
                shareDialog?.registerCallback(this, object : FacebookCallback<Sharer.Result> {
                    override fun onCancel() {
                        XDLogger.i("Share Facebook cancel")
                        sendResult(callback, ShareResult.Cancel)
                    }

                    // Code -4 separates dialog errors from the -1 codes used for validation
                    // failures.
                    override fun onError(error: FacebookException) {
                        XDLogger.e("Share Facebook failed, $error")
                        sendResult(
                            callback,
                            ShareResult.Failed(
                                -4,
                                "Share Facebook failed, $error"
                            )
                        )
                    }

                    override fun onSuccess(result: Sharer.Result) {
                        XDLogger.i("Share Facebook success")
                        sendResult(callback, ShareResult.Success())
                    }
                })
            }
        }
        shareDialog?.show(shareContent, ShareDialog.Mode.AUTOMATIC)
    }

    /**
     * The manager is fed first so the dialog callback can report; if it does, sendResult clears
     * mInternalCallback and the cancel branch below finds nothing, which prevents a second report.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            mInternalCallback?.let { callback ->
                sendResult(callback, ShareResult.Cancel)
            }
        }
    }

    /**
     * Clearing state after every report means each checkValid and doShare pair delivers at most
     * one result through the stored callback.
     */
    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        callback.onShareResult(result)
        mInternalCallback = null
        callbackManager = null
        shareDialog = null
    }
}
