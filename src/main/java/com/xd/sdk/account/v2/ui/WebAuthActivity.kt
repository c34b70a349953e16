package com.xd.sdk.account.v2.ui

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.xd.sdk.common.ui.XDWebViewActivity
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager

/**
 * A sign-in page in the SDK's web page activity (Apple's, the login service's Steam page): it loads
 * the URL its auth task gives in "extra_bundle_url", watches every URL the page goes to, and once a
 * subclass reads a result from one it sends that result on its broadcast and closes. Closing the page
 * before that (close, back) sends code 1, cancelled.
 */
abstract class WebAuthActivity : XDWebViewActivity() {
    private var resultSent = false

    /** The broadcast the auth task waits on. */
    protected abstract val broadcastName: String

    /** Reads the result a URL carries and sends it with [sendResult]; false for a URL that is not the end of the sign-in. */
    protected abstract fun handleUrl(url: String): Boolean

    override fun initView() {
        super.initView()
        webView?.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return url != null && handleUrl(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != null && handleUrl(url)) view?.stopLoading()
            }
        }
        intent.getStringExtra(EXTRA_BUNDLE_URL)?.let { webView?.loadUrl(it) }
    }

    protected fun sendResult(code: Int, params: Map<String, Any?>? = null) {
        if (resultSent) return
        resultSent = true
        SimpleLocalBroadcastManager.getBroadCastManager(broadcastName).sendBroadcast(code, params)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!resultSent) {
            resultSent = true
            SimpleLocalBroadcastManager.getBroadCastManager(broadcastName).sendBroadcast(1)
        }
    }

    companion object {
        const val EXTRA_BUNDLE_URL = "extra_bundle_url"
    }
}
