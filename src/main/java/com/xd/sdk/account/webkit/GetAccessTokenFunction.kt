/*
 * Answers the web bridge call named "getAccessToken" by reading the current access token from the
 * global user store and returning it through the callback as a success, or as a failure when none
 * is held.
 */
package com.xd.sdk.account.webkit

import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction

class GetAccessTokenFunction : IWebFunction {

    override fun getName(): String = "getAccessToken"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        val token = GlobalUserStore.currentAccessToken
        // Only null counts as missing; the data argument is logged but not otherwise used.
        if (token == null) {
            callbackFunction.callback(WebBridgeResponse.Failed(message = "token is empty"))
        } else {
            callbackFunction.callback(WebBridgeResponse.Success(data = token))
        }
    }
}
