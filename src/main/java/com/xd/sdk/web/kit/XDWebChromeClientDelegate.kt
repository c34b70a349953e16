/*
 * Both void hooks do nothing by default and onShowFileChooser answers false, so a subclass
 * overrides only the events it needs; an override answering true must itself complete
 * filePathCallback.
 */
package com.xd.sdk.web.kit

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * BridgeWebChromeClient 转发的事件，按需覆写；onShowFileChooser 返回 true 表示已接管 filePathCallback
 */
open class XDWebChromeClientDelegate {
    open fun onProgressChanged(view: WebView?, newProgress: Int) {}

    open fun onReceivedTitle(view: WebView?, title: String?) {}

    open fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = false
}
