/*
 * Forwards WebView chrome events (load progress, page titles and file chooser requests) to an
 * optional delegate, after the default handling and a debug log line. The delegate sits in a
 * single field set through setDelegate. Until that call, every callback only logs and behaves as a
 * plain WebChromeClient.
 */
package com.xd.sdk.web.kit

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger

/**
 *  一些WebChromeClient的事件，例如需要上传额外的文件等
 */
internal class BridgeWebChromeClient : WebChromeClient() {

    private var delegate: XDWebChromeClientDelegate? = null

    /**
     * Only one delegate is kept, so a later call replaces the earlier one.
     */
    fun setDelegate(delegate: XDWebChromeClientDelegate) {
        this.delegate = delegate
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onProgressChanged: $newProgress")
        delegate?.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onReceivedTitle: $title")
        delegate?.onReceivedTitle(view, title)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onShowFileChooser")
        // A delegate that returns true takes over the chooser and is then responsible for invoking
        // filePathCallback. If it returns false, or no delegate is set, the default handling runs,
        // which shows no chooser.
        delegate?.let {
            val required = it.onShowFileChooser(
                webView, filePathCallback, fileChooserParams)
            if(required) return true
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

}
