/*
 * Shares text, a link and one image through the Twitter composer screen. checkValid runs first. It
 * reads the consumer key and secret from XDConfig, rejects a TwitterShareParam with nothing to
 * share, initialises the Twitter SDK and stores the callback. doShare then builds the composer
 * intent and starts it for a result, and onActivityResult turns the returned result code into a
 * ShareResult. sendResult delivers each outcome and clears the stored callback, so a later result
 * has no one to notify.
 */
package com.xd.sdk.sharing.impl.twitter

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility
import java.net.URI

internal class TwitterShareImpl : AbsShare() {

    companion object {
        /**
         * Request code used to start the composer; onActivityResult ignores any result that
         * carries a different code.
         */
        private const val TWITTER_SHARE_QUEST_CODE = 1001
    }

    /**
     * Callback saved by a successful checkValid for the asynchronous answer in onActivityResult;
     * it is null before that and after any result is sent.
     */
    private var callback: InternalCallback? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ): Boolean {
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val consumerKey = xdConfig?.twitterConfig?.consumerKey
        val consumerSecret = xdConfig?.twitterConfig?.consumerSecret
        if (consumerKey.isNullOrEmpty() || consumerSecret.isNullOrEmpty()) {
            sendResult(
                callback, ShareResult.Failed(
                    -1,
                    "Twitter consumerKey or consumerSecret not found, check XDConfig.json file"
                )
            )
            return false
        }
        // The content check passes if any one of image URL, cached image file, link or text is
        // non-empty; for example, a param with only contentText set goes on to SDK setup.
        if (shareParam is TwitterShareParam) {
            val imageUrl = shareParam.imageUrl
            if (imageUrl.isNullOrEmpty()) {
                val imageData = ShareManager.instance.internalCacheImageDataFilePath
                if (imageData.isNullOrEmpty()) {
                    val contentUrl = shareParam.linkUrl
                    if (contentUrl.isNullOrEmpty()) {
                        val contentText = shareParam.contentText
                        if (contentText.isNullOrEmpty()) {
                            sendResult(callback, ShareResult.Failed(-1, "Twitter share param is empty"))
                            return false
                        }
                    }
                }
            }
        }
        // The SDK is initialised only after every check has passed, with debug logging switched
        // on.
        val config: TwitterConfig = TwitterConfig.Builder(activity)
            .logger(DefaultLogger(Log.DEBUG))
            .twitterAuthConfig(TwitterAuthConfig(consumerKey, consumerSecret))
            .debug(true)
            .build()
        Twitter.initialize(config)
        this.callback = callback
        return true
    }

    override fun doShare(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback
    ) {
        shareParam as TwitterShareParam
        try {
            val composer = TweetComposer.Builder(activity)
            // Empty strings are treated like null, so the composer gets no text or URL for them.
            shareParam.contentText?.takeIf { it.isNotEmpty() }?.let {
                composer.text(it)
            }
            shareParam.linkUrl?.takeIf { it.isNotEmpty() }?.let {
                // URI.create or toURL throws for a malformed or relative link, and the catch below
                // reports it as a -4 failure.
                composer.url(URI.create(it).toURL())
            }

            val decodedUrl = shareParam.imageUrl
            // An explicit imageUrl takes precedence, and the cached image file from ShareManager
            // is used only when imageUrl is null or empty.
            if (!decodedUrl.isNullOrEmpty()) {
                val uri = ShareInternalUtility.getMediaUri(activity, decodedUrl)
                composer.image(uri)
            } else {
                val filePath = ShareManager.instance.internalCacheImageDataFilePath
                if (!filePath.isNullOrEmpty()) {
                    val uri = ShareInternalUtility.getMediaUri(activity, filePath)
                    composer.image(uri)
                }
            }

            activity.startActivityForResult(composer.createIntent(), TWITTER_SHARE_QUEST_CODE)

        } catch (e: Exception) {
            XDLogger.e("TwitterShareImpl shareImpl failed, error: ${e.message}")
            sendResult(callback, ShareResult.Failed(-4, "Twitter share failed, error: ${e.message}"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == TWITTER_SHARE_QUEST_CODE) {
            // The values -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; any other code
            // becomes a -4 failure.
            when (resultCode) {
                -1 -> { // RESULT_OK
                    sendResult(callback, ShareResult.Success())
                }

                0 -> { // RESULT_CANCELED
                    sendResult(callback, ShareResult.Cancel)
                }

                else -> {
                    sendResult(
                        callback, ShareResult.Failed(
                            -4,
                            "Twitter share failed, resultCode: $resultCode, unknown error"
                        )
                    )
                }
            }
        }
    }


    /**
     * The callback is nullable because the stored field may already be cleared, in which case the
     * result is dropped silently.
     */
    private fun sendResult(callback: InternalCallback?, result: ShareResult) {
        callback?.onShareResult(result)
        this.callback = null
    }

}
