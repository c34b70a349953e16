/*
 * Interface for attaching JS bridge callbacks to a WebView, plus shared keys for a close action's
 * name and data.
 */
package com.xd.sdk.common.utils

import android.webkit.WebView

/**
 * WebJsBridgeConfigDelegate
 */
interface WebJsBridgeConfigDelegate {
    companion object {
        const val ACTION_CLOSE = "action_close"
        const val ACTION_EXTRA_NAME = "name"
        const val ACTION_EXTRA_DATA = "data"
    }

    /**
     * 配置 Web JS bridge 回调
     */
    fun configure(webView: WebView, jsWebViewClientDelegate: JsWebViewClientDelegate? = null)
}
