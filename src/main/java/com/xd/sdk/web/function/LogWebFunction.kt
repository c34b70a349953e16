/*
 * Writes text sent by the web page to the native log at the level the page names, without calling
 * back.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class LogWebFunction : IWebFunction {

    override fun getName(): String {
        return "log"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")

        val json = runCatching {
            JSONObject(data)
        }.getOrNull() ?: return

        val logLevel = json.optString("logLevel")
        val text = json.optString("text")
        // The level match is exact and case-sensitive: only DEBUG and WARN get their own levels,
        // and any other value, including a missing one, is logged as an error.
        when (logLevel) {
            "DEBUG" -> {
                XDLogger.d(text)
            }
            "WARN" -> {
                XDLogger.w(text)
            }
            else -> {
                XDLogger.e(text)
            }
        }
    }
}
