/*
 * Handles the evaluateJavascript bridge call by parsing the data string as JSON. It copies the
 * functionName, url and data fields into WebParams bound to the web view's activity, then hands
 * them to WebRequest.evalJavascript. The result of that call is passed back unchanged in a Success
 * response, and a JSON parse failure becomes a Failed response with the exception message.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.WebRequest
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bean.WebParams
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

/**
 * 功能：执行js代码
 */
class EvaluateJavascriptFunction : IWebFunction {
    companion object {
        const val TAG = "evaluateJavascript"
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
            // The params are built only when the web view provides an activity, and opt keeps data
            // as whatever JSON value was sent.
            webView.providerActivity()?.let { activity ->
                val webParams = WebParams.newBuilder()
                    .activity(activity)
                    .functionName(it.optString("functionName"))
                    .url(it.optString("url"))
                    .data(it.opt("data"))
                    .build()
                WebRequest.evalJavascript(webParams) { result ->
                    callbackFunction.callback(WebBridgeResponse.Success(result))
                }
            }
        }.onFailure {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "error"
                )
            )
        }
    }
}
