/*
 * Forwards a bridge call from the web page to the game engine under the interceptor name, and
 * relays each engine reply to the page callback.
 */
package com.xd.sdk.web.function

import com.xd.sdk.core.enginebridge.BridgeExtension
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

/**
 * For the web page to call the native capability through the Web Bridge
 */
class InterceptorWebFunction : IWebFunction {

    override fun getName(): String {
        return "interceptor"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        // Only data with a string functionName is forwarded; invalid JSON or a missing name is
        // dropped with no reply. The third argument is false when the name contains callback,
        // ignoring case.
        val result = runCatching {
            JSONObject(data).getString("functionName")
        }
        result.onSuccess { functionName ->
            BridgeExtension.callEngineFunction(
                getName(), data,
                !functionName.contains("callback", true)
            ) { message ->
                callbackFunction.callback(
                    message
                )
            }
        }
    }
}
