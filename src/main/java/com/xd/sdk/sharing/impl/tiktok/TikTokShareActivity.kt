/*
 * Receives TikTok share responses delivered by intent. It forwards each one on a fixed local
 * broadcast channel and then closes. Responses are handled in onCreate, onNewIntent and onResume.
 * Success sends code 0. Sub-error codes 20013 and -2 send -1 with no data. Any other failure sends
 * -2 with the error code, message and extras.
 */
package com.xd.sdk.sharing.impl.tiktok

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tiktok.open.sdk.share.ShareApi
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger

internal class TikTokShareActivity: Activity() {

    /**
     * Created lazily on the first handleShareResponse call, by which time the activity exists.
     */
    private val shareApi by lazy { ShareApi(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleShareResponse(intent);
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareResponse(intent)
    }

    override fun onResume() {
        super.onResume()
        // onNewIntent does not call setIntent, so intent here is still the one that started the
        // activity.
        handleShareResponse(intent)
    }

    private fun handleShareResponse(intent: Intent) {
        val response = shareApi.getShareResponseFromIntent(intent)
        // A null response sends nothing, and the activity stays open.
        if (response != null) {
            XDLogger.i("TikTokShareActivity handleShareResponse: $response");
            if (response.isSuccess) {
                SimpleLocalBroadcastManager.getBroadCastManager(
                    "com.xd.sharing.mix.share.broadcast")
                    .sendBroadcast(0, null)
            } else {
                val errCode = response.subErrorCode
                when {
                    (errCode != null && errCode == 20013)
                            || (errCode != null && errCode == -2) -> {
                        SimpleLocalBroadcastManager.getBroadCastManager(
                            "com.xd.sharing.mix.share.broadcast").sendBroadcast(
                            -1, null
                        )
                    }
                    else -> {
                        // Map values may be null; extras is sent as its string form.
                        SimpleLocalBroadcastManager.getBroadCastManager(
                            "com.xd.sharing.mix.share.broadcast"
                        )
                            .sendBroadcast(-2, mapOf(
                                "errorCode" to response.subErrorCode,
                                "errorMsg" to response.errorMsg,
                                "extras" to response.extras?.toString()
                            ))
                    }
                }
            }
            // The activity finishes only after a response has been parsed and broadcast.
            finish()
        }
    }
}
