/*
 * Answers the get bridge call by reading a string from the web_bridge_sp shared preferences file.
 * The JSON data supplies key and defaultValue, and the stored string, or the default when the key
 * is absent, is returned under value. Invalid JSON yields a Failed response with the exception
 * message.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.SP
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

/**
 * 功能：获取本地存储
 */
class GetStorageWebFunction : IWebFunction {

    override fun getName() = "get"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        data.runCatching {
            JSONObject(data)
        }.map {
            val key = it.optString("key")
            // optString reads missing key or defaultValue fields as empty strings rather than
            // raising errors.
            val defaultValue = it.optString("defaultValue")
            val str = SP.getSP("web_bridge_sp").getString(key, defaultValue)

            callbackFunction.callback(
                WebBridgeResponse.Success(
                    data = mapOf(
                        "value" to str
                    )
                )
            )
        }.onFailure {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "error"
                )
            )
        }
    }
}
