/*
 * Shares one video or one picture to KuaiShou through the KwaiOpenAPI SDK. checkValid checks the
 * configured app id, the installed app and that some media source exists, then creates a
 * KwaiOpenAPI with the app id and a response listener and keeps it in kwaiOpenAPI; doShare builds
 * a request and sends it through that instance. Outcomes arrive through the listener, not
 * onActivityResult, and each result goes through sendResult, which releases the API instance and
 * clears ShareManager's shouldCancelShareOnResume, the flag doShare raises after a successful
 * send.
 */
package com.xd.sdk.sharing.impl.kwai

import android.app.Activity
import android.content.Intent
import com.kwai.opensdk.sdk.model.base.BaseReq
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit
import com.kwai.opensdk.sdk.model.postshare.SingleVideoEdit
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI
import com.kwai.opensdk.sdk.utils.KwaiPlatformUtil
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.sharing.base.AbsShare
import com.xd.sdk.sharing.base.ISharePlatformParam
import com.xd.sdk.sharing.base.SharePlatformType
import com.xd.sdk.sharing.base.ShareResult
import com.xd.sdk.sharing.callback.InternalCallback
import com.xd.sdk.sharing.impl.ShareManager
import com.xd.sdk.sharing.util.ShareInternalUtility

class KuaiShouShareImpl : AbsShare() {
    /**
     * Non-null only between a successful checkValid and the first sendResult; doShare reports a
     * failure when it is null.
     */
    private var kwaiOpenAPI: KwaiOpenAPI? = null

    override fun checkValid(
        activity: Activity,
        shareParam: ISharePlatformParam,
        callback: InternalCallback,
    ): Boolean {
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        val kuaiShouAppId = xdConfig?.kwaiConfig?.appId
        if (kuaiShouAppId.isNullOrEmpty()) {
            sendResult(callback, ShareResult.Failed(-1, "KuaiShou app_id not found, check XDConfig.json file"))
            return false
        }
        if (!ShareInternalUtility.isAppInstalled(activity, SharePlatformType.KuaiShou)) {
            sendResult(callback, ShareResult.Failed(-3, "KuaiShou is not installed"))
            return false
        }
        // Only null is rejected here, while generateShareReq skips empty strings, so for example a
        // videoUrl of "" with no other source passes this check and then fails in doShare as an
        // invalid param.
        if (shareParam is KuaiShouShareParam && shareParam.videoUrl == null && shareParam.imageUrl == null && ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty()) {
            sendResult(callback, ShareResult.Failed(-1, "KuaiShou share param is empty"))
            return false
        }

        val kwaiOpenApi = KwaiOpenAPI(activity)
        val sdkConfig = OpenSdkConfig.Builder()
            .setGoToMargetAppNotInstall(false)
            .setGoToMargetAppVersionNotSupport(false)
            .setSetNewTaskFlag(true)
            .setSetClearTaskFlag(true)
            .setShowDefaultLoading(false)
            .build()
        kwaiOpenApi.setOpenSdkConfig(sdkConfig)
        kwaiOpenApi.updateKwaiAppId(kuaiShouAppId)
        // The listener holds the callback passed to checkValid, so SDK responses go to it. Error
        // code 1 maps to success, -1005 to not installed, -1 to cancel, and any other code to a
        // failure carrying the SDK's code and message.
        kwaiOpenApi.addKwaiAPIEventListerer { baseResp ->
            XDLogger.i("KuaiShou Share onRespResult: ${baseResp.errorCode}, ${baseResp.errorMsg}")
            when (baseResp.errorCode) {
                1 -> {
                    sendResult(callback, ShareResult.Success(false))
                }
                -1005 -> {
                    sendResult(callback, ShareResult.Failed(-3, "KuaiShou is not installed"))
                }
                -1 -> {
                    sendResult(callback, ShareResult.Cancel)
                }
                else -> {
                    sendResult(callback, ShareResult.Failed(-4, "KuaiShou share failed, code: ${baseResp.errorCode}, msg: ${baseResp.errorMsg ?: ""}"))
                }
            }
        }
        kwaiOpenAPI = kwaiOpenApi
        return true
    }

    override fun doShare(activity: Activity, shareParam: ISharePlatformParam, callback: InternalCallback) {
        val req = generateShareReq(activity, shareParam as KuaiShouShareParam)
        if (req != null) {
            // A null API instance, as after a failed checkValid or an already sent result, gives
            // null here and takes the failure branch.
            val success = kwaiOpenAPI?.sendReq(req, activity)
            if (success == true) {
                // Raised only after the SDK accepted the request; sendResult lowers it again when
                // a response arrives.
                ShareManager.instance.shouldCancelShareOnResume = true
            } else {
                sendResult(callback, ShareResult.Failed(-4, "unexpected KuaiShou share failed, please check log"))
            }
        } else {
            sendResult(callback, ShareResult.Failed(-1, "KuaiShou share param is invalid"))
        }
    }

    private fun generateShareReq(activity: Activity, param: KuaiShouShareParam): BaseReq? {
        // 给 tag 加上前缀 #
        val tag = param.tags?.joinToString(separator = "") { if (!it.startsWith("#")) { "#$it" } else it }
        // Media precedence is videoUrl, then imageUrl, then the ShareManager cached image path;
        // when all are null or empty, no request is built.
        val req = when {
            // 优先分享视频
            !param.videoUrl.isNullOrEmpty() -> {
                SingleVideoEdit.Req().also {
                    it.transaction = "SingleVideoEdit"
                    val videoUri = getMediaUriString(activity, param.videoUrl)

                    if (videoUri != null) {
                        it.mediaInfo = PostShareMediaInfo().also { mediaInfo ->
                            mediaInfo.mMultiMediaAssets = arrayListOf(videoUri)
                            mediaInfo.mTag = tag
                        }
                    }
                }
            }
            /**
             * 暂时只支持传一张图片。
             */
            !param.imageUrl.isNullOrEmpty() -> {
                val imageUri = getMediaUriString(activity, param.imageUrl)
                SinglePictureEdit.Req().also {
                    it.transaction = "SinglePictureEdit"
                    if (imageUri != null) {
                        it.mediaInfo = PostShareMediaInfo().also { mediaInfo ->
                            mediaInfo.mMultiMediaAssets = arrayListOf(imageUri)
                            mediaInfo.mTag = tag
                        }
                    }
                }
            }
            !ShareManager.instance.internalCacheImageDataFilePath.isNullOrEmpty() -> {
                val imageUri = getMediaUriString(activity, ShareManager.instance.internalCacheImageDataFilePath)
                SinglePictureEdit.Req().also {
                    it.transaction = "SinglePictureEdit"
                    if (imageUri != null) {
                        it.mediaInfo = PostShareMediaInfo().also { mediaInfo ->
                            mediaInfo.mMultiMediaAssets = arrayListOf(imageUri)
                            mediaInfo.mTag = tag
                        }
                    }
                }
            }
            else -> null
        }
        if (req != null) {
            // Each built request carries the session id of the current API instance and targets
            // both kwai_app and nebula_app.
            req.sessionId = kwaiOpenAPI?.openAPISessionId
            req.setPlatformArray(arrayOf("kwai_app", "nebula_app"))
        }
        return req
    }

    private fun getMediaUriString(activity: Activity, mediaPath: String?): String? {
        // Falls back to the raw path when neither listed app is found or when getMediaUri gives no
        // URI. Only the package of the first app found is granted read permission on the URI.
        val packages = KwaiPlatformUtil.validateAppInstalled(activity, "kwai_app", "nebula_app")
        return if (packages.isNotEmpty()) {
            // 目前只支持最优先的快手包
            ShareInternalUtility.getMediaUri(activity, mediaPath) {
                activity.grantUriPermission(KwaiPlatformUtil.getPlatformPackageName(packages[0]), it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }?.toString() ?: mediaPath
        } else {
            mediaPath
        }
    }

    /**
     * Results come through the listener registered in checkValid, so nothing is handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 没用到
    }

    private fun sendResult(callback: InternalCallback, result: ShareResult) {
        callback.onShareResult(result)
        // The listener is removed and the instance dropped after the callback runs, so a later SDK
        // response for this share is not delivered.
        kwaiOpenAPI?.removeKwaiAPIEventListerer()
        kwaiOpenAPI = null
        ShareManager.instance.shouldCancelShareOnResume = false
    }
}
