/*
 * Keeps one shared WeChat API handle, built on first use from the app id in the SDK config. It
 * also checks whether WeChat Pay can be used, which needs a configured app id, the WeChat OpenSDK
 * class and an installed WeChat app.
 */
package com.xd.sdk.payment.utils

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger

class WXPayApiHelper {

    private var wxApi: IWXAPI? = null

    companion object {
        val instance: WXPayApiHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WXPayApiHelper()
        }
    }

    /**
     * The handle is cached after the first call, so later contexts and config changes are ignored,
     * and a null app id is passed on unchanged.
     */
    fun getWXApi(context: Context): IWXAPI? {
        if (wxApi == null) {
            val appId = XDConfigManager.getInstance().xdConfig?.weChatConfig?.appId
            wxApi = WXAPIFactory.createWXAPI(context, appId);
        }
        return wxApi
    }

    fun isWXPayEnable(context: Context): Boolean {
        val appId = XDConfigManager.getInstance().xdConfig?.weChatConfig?.appId
        if (appId.isNullOrEmpty()) {
            return false
        }

        try {
            // Probing for the OpenSDK class turns a missing dependency into false instead of a
            // crash.
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
        } catch (e: Throwable) {
            XDLogger.w("check wechat pay env error: $e")
            return false
        }

        return getWXApi(context)?.run {
            isWXAppInstalled
        } ?: false
    }

    fun isWXAppInstalled(context: Context): Boolean {
        return try {
            getWXApi(context)?.run {
                isWXAppInstalled
            } ?: false
        } catch (e: Throwable) {
            XDLogger.w("check wechat installed error: $e")
            false
        }
    }
}
