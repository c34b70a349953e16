/*
 * Receives WeChat's reply to a share request and relays it inside the app. onCreate builds an
 * IWXAPI from the configured WeChat app id and passes the launching intent to it, so replies
 * arrive in onResp. It also registers a receiver that re-registers the app id when the refresh
 * action is broadcast. onResp converts a send-message response into a status on the
 * "broadcast_wechat_share" local channel and closes the activity, and onDestroy unregisters the
 * receiver.
 */
package com.xd.sdk.sharing.bridge

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger

class WXShareEntryActivity : Activity(), IWXAPIEventHandler {
    
    private var wxApi: IWXAPI? = null
    private var wxBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app id is null when no WeChat config is loaded, and it is passed on as is.
        val wxAppId = XDConfigManager.getInstance().xdConfig?.weChatConfig?.appId
        // Failures creating the API or handling the intent are only logged, so the activity still
        // goes on to register the receiver.
        try {
            wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true)
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            XDLogger.e("wxApi handleIntent exception: " + e.message)
        }

        val broadCast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    wxApi?.registerApp(wxAppId)
                } catch (e: Exception) {
                    XDLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e.message)
                }
            }
        }
        val refreshFilter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        // From Android 13, registerReceiver takes an export flag; RECEIVER_EXPORTED lets the
        // refresh broadcast, which comes from another app, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadCast, refreshFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(broadCast, refreshFilter)
        }
        // Kept so onDestroy can unregister the same instance.
        wxBroadcastReceiver = broadCast
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest reply before it is
        // handled again.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        XDLogger.i("wechat api onResp type: ${resp?.type}, errCode: ${resp?.errCode}")
        // Only send-message responses are relayed: 0 for success, -1 for user cancel, and -2 with
        // WeChat's error code and text for anything else.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    SimpleLocalBroadcastManager.getBroadCastManager("broadcast_wechat_share").sendBroadcast(0)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    SimpleLocalBroadcastManager.getBroadCastManager("broadcast_wechat_share").sendBroadcast(-1)
                }
                else -> {
                    SimpleLocalBroadcastManager.getBroadCastManager("broadcast_wechat_share").sendBroadcast(
                        -2, mapOf("errorCode" to resp.errCode, "errorMsg" to resp.errStr))
                }
            }
        }
        // Runs for every response, including those of other types that were not relayed.
        finish()
    }

    override fun onDestroy() {
        wxBroadcastReceiver?.let(this::unregisterReceiver)
        super.onDestroy()
    }
    
}
