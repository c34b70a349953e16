/*
 * Forwards the gameMessage bridge call to the web view's container by parsing the data string as
 * JSON and passing the object to providerJsBridgeData under the gameMessage tag. No response goes
 * through the callback, and a parse failure or a missing container leaves the call without effect.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

/**
 * 功能：游戏消息
 */
class GameMessageWebFunction : IWebFunction {
    companion object {
        const val TAG = "gameMessage"
    }

    override fun getName() = TAG

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        data.runCatching {
            JSONObject(data)
        }.map {
            val container = webView.providerWebViewContainer()
            container?.providerJsBridgeData(TAG, it)
        }
    }
}
