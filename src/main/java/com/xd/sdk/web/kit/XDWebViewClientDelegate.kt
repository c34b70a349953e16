/*
 * A base class whose page hooks do nothing by default; shouldOverrideUrlLoading answers a nullable
 * Boolean, null here, so an override may answer true, false or still null.
 */
package com.xd.sdk.web.kit

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * BridgeWebViewClient 转发的页面事件，按需覆写；shouldOverrideUrlLoading 返回 null 时由 WebViewClient 决定
 */
open class XDWebViewClientDelegate {
    open fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean? = null

    open fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    open fun onPageFinished(view: WebView?, url: String?) {}

    open fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {}
}
