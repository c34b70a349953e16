/*
 * Shows or hides the native loading indicator when the web page asks; it never calls back to the
 * page.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class LoadingWebFunction : IWebFunction {

    override fun getName(): String {
        return "loading"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")

        // Data that cannot be parsed is ignored without any reply.
        val request = runCatching {
            JSONObject(data)
        }.getOrNull() ?: return

        val show = request.optBoolean("show")
        // duration is in seconds and defaults to -1. A positive value such as 3 is passed as 3000
        // ms; otherwise the indicator is shown with no duration.
        val time = request.optInt("duration", -1)

        if (show) {
            if (time > 0) {
                LoadingManager.showLoading(
                    webView.providerActivity(),
                    time * 1000L
                )
            } else {
                webView.providerActivity()?.showLoading()
            }
        } else {
            // A show value that is false or missing hides the indicator.
            LoadingManager.dismissLoading()
        }

    }
}
