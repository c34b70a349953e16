/*
 * Shows a short toast with the request's message field when the page calls "toast"; no reply is
 * sent through the callback function.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class ToastFunction : IWebFunction {

    override fun getName(): String = TAG

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $TAG \n with data: $data ")
        kotlin.runCatching { JSONObject(data) }.onSuccess { o ->
            webView.providerActivity()?.let {
                ToastUtils.showShort(it, o.optString("message"))
            }
        }.onFailure {
            XDLogger.w("show toast failed: ${it.message}")
        }
    }

    companion object {
        const val TAG = "toast"
    }
}
