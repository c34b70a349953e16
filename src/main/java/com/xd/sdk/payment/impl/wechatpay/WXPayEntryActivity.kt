/*
 * Receives WeChat open SDK callbacks: onCreate and onNewIntent pass the current intent to
 * IWXAPI.handleIntent, which calls back onResp. onResp turns a payment response into a
 * RESULT_ACTION_* code and sends it on the local channel WX_BROAD_CAST_NAME, where
 * WechatPayTaskImpl listens, then finishes without animation. While the Activity is alive, a
 * registered receiver re-registers the app id whenever the refresh action arrives, and onDestroy
 * removes that receiver.
 */
package com.xd.sdk.payment.impl.wechatpay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle


import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null
    /**
     * Kept only so onDestroy can unregister the receiver; it stays null if onCreate never reached
     * the registration.
     */
    private var wxBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val appId = xdConfig?.weChatConfig?.appId
        try {
            // The app id may be null when no WeChat config is loaded; any exception from creating
            // the API or handling the intent is only logged.
            wxApi = WXAPIFactory.createWXAPI(this, appId, true)
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            XDLogger.e("wxApi handleIntent exception: ${e.message}")
        }
        // 微信刷新时重新注册应用
        val wxBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    @Suppress("DEPRECATION")
                    wxApi?.registerApp(appId)
                } catch (e: Exception) {
                    XDLogger.e("onReceive WeChat refresh wxapp action and registerApp error: ${e.message}")
                }
            }
        }
        // Exported, so broadcasts of this action sent by other apps can reach the receiver.
        @Suppress("DEPRECATION")
        registerReceiver(wxBroadcastReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED)
        this.wxBroadcastReceiver = wxBroadcastReceiver
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent as the Activity's intent, then dispatches it the same way onCreate
        // does.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {

    }

    override fun onResp(baseResp: BaseResp?) {
        XDLogger.i("wechat pay onResp type: ${baseResp?.type}, errCode: ${baseResp?.errCode}")
        // 5: 支付类型的回调
        if (baseResp != null && 5 == baseResp.type) {
            // ERR_OK maps to RESULT_ACTION_SUCCESS and ERR_USER_CANCEL maps to
            // RESULT_ACTION_CANCEL; any other code becomes RESULT_ACTION_FAILED with errStr under
            // "msg", which is the key WechatPayTaskImpl reads.
            if (BaseResp.ErrCode.ERR_OK == baseResp.errCode || BaseResp.ErrCode.ERR_USER_CANCEL == baseResp.errCode) {
                SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME).sendBroadcast(if (BaseResp.ErrCode.ERR_OK == baseResp.errCode) RESULT_ACTION_SUCCESS else RESULT_ACTION_CANCEL)
            } else {
                SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME).sendBroadcast(RESULT_ACTION_FAILED, mapOf(Pair("msg", baseResp.errStr)))
            }
        }
        // Both paths set zero animations; API 34 offers overrideActivityTransition, and older
        // levels have only the deprecated call.
        if (Build.VERSION.SDK_INT >= 34) {
            // 隐藏动画 34+
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        finish()
    }

    override fun onDestroy() {
        wxBroadcastReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    companion object {
        const val WX_BROAD_CAST_NAME = "broad_cast_wechat"

        /**
         * 用户取消支付
         */
        const val RESULT_ACTION_CANCEL = -2

        /**
         * 支付失败
         */
        const val RESULT_ACTION_FAILED = -1

        /**
         * 支付成功
         */
        const val RESULT_ACTION_SUCCESS = 1
    }
}
