/*
 * Receives the result the Douyin app returns after a share, turns it into a small action code, and
 * relays it over a named in-process broadcast before closing itself without an animation. onCreate
 * hands the launching intent to the Douyin open API, which then calls onReq, onResp or
 * onErrorIntent on this activity. The share implementation hears about the outcome only through
 * the broadcast channel named by the companion constant. It must therefore have a receiver
 * registered under that name before Douyin returns here.
 */
package com.xd.sdk.sharing.impl.douyin

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger

/**
 * 抖音分享回调Activity
 *
 */
class DouYinEntryActivity : Activity(), IApiEventHandler {

    /**
     * DouYinShareImpl registers its receiver under this same key, so both sides must keep using
     * this constant.
     */
    companion object {
        /**
         * 抖音分享回调广播名，用于SDK内部通信
         */
        const val DOU_YIN_SHARE_BROADCAST_NAME =
            "broadcast_dy_share"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = DouYinOpenApiFactory.create(this)
        val intent = intent

        // handleIntent parses the returned intent and dispatches to the callbacks of this
        // instance.
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        XDLogger.i("DouYinEntryActivity onReq: ${req?.toString()}")
    }

    // 分享结果回调，类型 4 为分享响应
    override fun onResp(resp: BaseResp?) {
        XDLogger.i("DouYinEntryActivity onResp: errorCde: ${resp?.errorCode}, errorMsg: ${resp?.errorMsg}, extras: ${resp?.extras?.toString()}")
        // Responses of any other type, or a type-4 response that is not a Share.Response, are only
        // logged and send nothing.
        if (resp != null && resp.type == 4) {
            val shareResp = resp as? Share.Response
            if (shareResp != null) {
                // Douyin code 0 becomes action 0 (success) and -2 becomes action -1 (cancel); any
                // other code becomes action -2 with the raw fields attached. For example,
                // errorCode -3 is sent as action -2 with a map whose "errorCode" is -3.
                when (shareResp.errorCode) {
                    0 -> {
                        sendResult(0)
                    }

                    -2 -> {
                        sendResult(-1)
                    }

                    else -> {
                        XDLogger.i("DouyYinEntryActivity onResp: share failed, errorCode: ${shareResp.errorCode}, " +
                                "subErrorCode: ${shareResp.subErrorCode}")
                        val subMap: Map<String, Any?> = mapOf(
                            "errorCode" to shareResp.errorCode,
                            "errorMsg" to shareResp.errorMsg,
                            "extras" to shareResp.extras?.toString()
                        )
                        sendResult(-2, subMap)
                    }
                }
            }
        }
    }

    /**
     * Intents the Douyin API cannot parse are reported with the same -2 failure action, with the
     * intent's text as "errorMsg".
     */
    override fun onErrorIntent(intent: Intent?) {
        XDLogger.e("DouYinEntryActivity onErrorIntent: ${intent?.toString()}")
        val subMap: Map<String, Any?> = mapOf(
            "errorMsg" to intent?.toString()
        )
        sendResult(-2, subMap)
    }

    /**
     * Action values 0, -1 and -2 must match the branches of the receiver in DouYinShareImpl. Every
     * send also closes this activity, so each handled response finishes it exactly once.
     */
    private fun sendResult(action: Int, extras: Map<String, Any?>? = null) {
        SimpleLocalBroadcastManager.getBroadCastManager(DOU_YIN_SHARE_BROADCAST_NAME).sendBroadcast(action, extras)
        // Android 14 and later use overrideActivityTransition, and older versions the legacy call;
        // either way the activity closes with no visible transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
    }
}
