/*
 * Hooks WebView navigation and page load events, logging each one when debug logging is on and
 * passing it to an optional delegate set through setDelegate. It also uses the WebBridgeController
 * given at construction: every finished page triggers the controller's sticky event handling
 * before the delegate hears about it. Without a delegate, the class acts as a plain WebViewClient
 * apart from that step and the logging.
 */
package com.xd.sdk.web.kit

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.WebBridgeController

/**
 * 一些WebViewClient的事件
 */
internal class BridgeWebViewClient(private val controller: WebBridgeController) : WebViewClient() {

    private var delegate: XDWebViewClientDelegate? = null

    fun setDelegate(delegate: XDWebViewClientDelegate) {
        this.delegate = delegate
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if(EnvHelper.isLogDebuggable()) XDLogger.d("shouldOverrideUrlLoading: $url")
        // The delegate's answer decides whether the WebView loads the URL itself. The default
        // answer applies only when no delegate is set or its result is null.
        return delegate?.shouldOverrideUrlLoading(view, url)
            ?: super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onPageStarted: $url")
        delegate?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onPageFinished: $url")

        // Dispatch sticky events.
        controller.stickyWebEventHandler()
        // The delegate is notified only after the controller's sticky handler has run for this
        // page.
        delegate?.onPageFinished(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        if(EnvHelper.isLogDebuggable()) XDLogger.d("onReceivedError: $errorCode, $description, $failingUrl")
        delegate?.onReceivedError(view, errorCode, description, failingUrl)
    }
}
