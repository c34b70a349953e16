/*
 * Handles the clipboard bridge call by parsing the data string as a JSON object and reading its
 * type field. A copy type writes the text field to the system clipboard as plain text, and a paste
 * type reads the first clipboard item back. The clipboard service is looked up through the
 * activity that the web view provides. A JSON parse error is turned into a Failed response that
 * carries the exception message.
 */
package com.xd.sdk.web.function

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

/**
 * 功能：剪切板相关拓展
 */

class ClipboardWebFunction : IWebFunction {

    override fun getName() = "clipboard"

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name ${getName()} \n with data: $data ")
        data.runCatching {
            JSONObject(data)
        }.map {
            val type = it.optString("type")
            val context = webView.providerActivity()
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE)
            val copyManager = clipboard as? ClipboardManager
            // Lowercasing means COPY, Copy and copy all select the same branch, and an unknown or
            // missing type falls into the else case, which sends no callback.
            when (type.lowercase()) {
                "copy" -> {
                    val text = it.optString("text")
                    val clip = ClipData.newPlainText("text", text)
                    copyManager?.setPrimaryClip(clip)
                }

                "paste" -> {
                    val clip = copyManager?.primaryClip
                    // A null clip covers both a missing clipboard manager and an empty clipboard,
                    // so both cases give the same failure.
                    if (clip == null || clip.itemCount <= 0) {
                        callbackFunction.callback(
                            WebBridgeResponse.Failed(message = "clipboard is empty")
                        )
                    } else {
                        val text = clip.getItemAt(0).text.toString()
                        callbackFunction.callback(
                            WebBridgeResponse.Success(data = mapOf("text" to text))
                        )
                    }

                }

                else -> Unit
            }
        }.onFailure {
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "error "
                )
            )
        }
    }
}
