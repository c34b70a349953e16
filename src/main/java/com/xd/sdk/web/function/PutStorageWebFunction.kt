/*
 * Stores a string key-value pair from the web page in the web_bridge_sp preferences, without
 * calling back.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.SP
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class PutStorageWebFunction : IWebFunction {
    override fun getName(): String {
        return "put"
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

        // A missing key or value is stored as an empty string rather than being rejected.
        val key = json.optString("key")
        val value = json.optString("value")

        SP.getSP("web_bridge_sp").putString(key, value)
    }
}
