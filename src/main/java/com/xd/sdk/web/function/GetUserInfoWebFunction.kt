/*
 * Answers the getUserInfo bridge call with the current user object, fetched by calling getUser on
 * the XDAccount service through IscServiceManager. Before the SDK is initialized it fails early
 * with sdk not initialized. When no user is present it returns getUserInfo failed, and any
 * exception from the lookup or the cast becomes a Failed response with its message.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction

/**
 * 功能：获取用户信息
 */
class GetUserInfoWebFunction : IWebFunction {

    override fun getName() = "getUserInfo"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        if (XDGCommon.isInitialized().not()) {
            callbackFunction.callback(
                WebBridgeResponse.Failed(message = "sdk not initialized")
            )
            return
        }
        // The cast is nullable, so a null user reaches the Failed branch instead of throwing,
        // while a result of another type throws ClassCastException and lands in onFailure.
        runCatching {
            val user = IscServiceManager.getService(
                "XDAccount"
            ).getMethod("getUser").call() as XDGUser?
            user?.let {
                callbackFunction.callback(
                    WebBridgeResponse.Success(data = it)
                )
            } ?: let {
                callbackFunction.callback(
                    WebBridgeResponse.Failed(
                        message = "getUserInfo failed"
                    )
                )
            }

        }.onFailure {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "getUserInfo failed"
                )
            )
        }
    }
}
