/*
 * Opens a url requested by the web page in one of three ways, chosen by type: a new SDK web page,
 * the current web view, or a browser. Both url and type are required. Unparseable data, empty
 * fields or an unknown type do nothing, and the page never receives a callback. Steps that need an
 * activity are skipped when the web view provides none.
 */
package com.xd.sdk.web.function

import android.content.Intent
import android.net.Uri
import com.xd.sdk.common.ui.WebFuncCustomTabActivity
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.WebRequest
import com.xd.sdk.web.bean.WebParams
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class OpenPageWebFunction : IWebFunction {
    override fun getName(): String {
        return "openPage"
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

        val url = json.optString("url")
        val type = json.optString("type")
        if (url.isEmpty() || type.isEmpty()) {
            XDLogger.w("url or type is empty")
            return
        }
        // 是否以悬浮模式打开
        val overlayMode = json.optBoolean("overlayMode", false)
        when (type) {
            "newPage" -> { // 打开新的 WebView 页面
                // The new page is built with only the activity and url; no other WebParams options
                // are set here.
                webView.providerActivity()?.let { activity ->
                    val params = WebParams.newBuilder().activity(
                        activity
                    )
                    val web = params.url(url).build()
                    WebRequest.openWebPage(web)
                }
            }
            "replace" -> {
                // replace loads the url into the current web view, so the page that made the
                // request is navigated away.
                webView.loadUrl(url)
            }
            "openBrowser" -> { // 系统浏览器或者仿系统 custom tabs 打开网页
                // In overlay mode the url opens in WebFuncCustomTabActivity on top of the current
                // activity. Otherwise an ACTION_VIEW intent goes to whichever app handles the uri.
                if (overlayMode) {
                    webView.providerActivity()?.let {
                        WebFuncCustomTabActivity.launch(
                            activity = it,
                            url = url
                        )
                    }
                } else {
                    // startActivity throws when no app can handle the intent; that error is only
                    // logged.
                    runCatching {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        webView.providerActivity()?.startActivity(intent)
                    }.onFailure {
                        XDLogger.e("open browser failed: ${it.message}")
                    }
                }
            }
        }
    }

}
