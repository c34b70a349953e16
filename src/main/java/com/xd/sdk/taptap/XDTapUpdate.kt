package com.xd.sdk.taptap

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.taptap.sdk.update.TapTapUpdate
import com.taptap.sdk.update.TapTapUpdateCallback
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger

@Suppress("unused")
object XDTapUpdate {

    /**
     * Deep link base for the global client. See buildTapTapGlobalClientUri for the full form.
     */
    private const val CLIENT_URI_TAPTAP_GLOBAL = "tapglobal://taptap.tw"
    private const val DEFAULT_CLIENT_DOWNLOAD_URL_TAPTAP_GLOBAL = "https://tap.io/GNYwFaZr"

    /**
     * In the CN region, opens the TapTap update flow; elsewhere opens the TapTap global client,
     * falling back to its download page.
     * @param activity The activity context used to start the Intent.
     * @param appId TapTap app's appId, only used outside the CN region.
     * @param callback Used to obtain the corresponding results of the upgrade process.
     */
    @JvmStatic
    fun updateGame(activity: Activity, appId: String?, callback: XDUpdateCallback) {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            // In the CN region only cancellation is forwarded to the caller's callback.
            TapTapUpdate.updateGame(activity, object : TapTapUpdateCallback {
                override fun onCancel() {
                    callback.onCancel()
                }
            })
        } else {
            // The global path needs an appId. On failure it is only logged, and the callback is
            // never invoked.
            if (appId.isNullOrEmpty()) {
                XDLogger.e("TapTap Update error: appId is null or empty")
                return
            }
            // If no installed app handles the scheme, startActivity throws. That is caught, and we
            // fall back to the download page.
            if (tryOpenTapTapGlobalClient(activity, appId)) {
                return
            }
            tryOpenTapTapGlobalDownloadPage(activity, appId)
        }
    }

    /**
     * Checks for a forced game update; only supported in the CN region.
     */
    @JvmStatic
    fun checkForceUpdate() {
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            TapTapUpdate.checkForceUpdate()
        } else {
            XDLogger.e("TapTap Update checkForceUpdate error: Global region type not supported")
        }
    }

    private fun tryOpenTapTapGlobalClient(activity: Activity, appId: String) = try {
        val intent = buildViewIntent(buildTapTapGlobalClientUri(appId))
        activity.startActivity(intent)
        true
    } catch (ex: Throwable) {
        XDLogger.i("TapTap Update open App Failed: ${ex.message}")
        false
    }

    /**
     * Failure here is only logged. The caller gets no result either way.
     */
    private fun tryOpenTapTapGlobalDownloadPage(activity: Activity, appId: String) = try {
        val intent = buildViewIntent(buildTapTapGlobalDownloadUri(appId))
        activity.startActivity(intent)
    } catch (ex: Throwable) {
        XDLogger.e("TapTap Update open web url failed: ${ex.message}")
    }

    /**
     * For appId "123" this gives path "/app" and query "app_id=123&source=outer%7Cupdate", since
     * the builder encodes '|'.
     */
    private fun buildTapTapGlobalClientUri(appId: String): Uri {
        val uri = Uri.parse(CLIENT_URI_TAPTAP_GLOBAL)
        return uri.buildUpon()
            .appendPath("app")
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("source", "outer|update").build()
    }

    /**
     * For appId "123" this appends "subc1=123" to the download page.
     */
    private fun buildTapTapGlobalDownloadUri(appId: String): Uri {
        val uri = Uri.parse(DEFAULT_CLIENT_DOWNLOAD_URL_TAPTAP_GLOBAL)
        return uri.buildUpon().appendQueryParameter("subc1", appId).build()
    }

    private fun buildViewIntent(uri: Uri): Intent {
        return Intent(Intent.ACTION_VIEW, uri).apply {
            // Starts the target in its own task rather than on top of the game's.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
