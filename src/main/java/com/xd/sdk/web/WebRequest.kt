/*
 * Entry points that run XDBridgeWebView instances for the caller: a one-shot JavaScript handler
 * call, showing a page or loading it with no UI, and preloading. Each web view is built from the
 * params' activity. evalJavascript and preloadWebPage destroy their web view once the page reports
 * back. preloadWebPage also posts a fallback destroy to the main looper after 15 seconds.
 */
package com.xd.sdk.web

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil

import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bean.WebParams

object WebRequest {
    fun evalJavascript(webParams: WebParams, callback: (String) -> Unit) {
        // An empty url returns at once and the callback is never called.
        if (webParams.url.isEmpty()) {
            return
        }
        val webView = XDBridgeWebView(webParams.activity)
        webView.loadUrl(webParams.url)
        // Destroy is posted to the main looper rather than called inline, so it runs after this
        // callback returns and on the thread WebView needs.
        webView.callHandler(webParams.functionName, webParams.data) { result ->
            callback(result)
            Handler(Looper.getMainLooper()).post { webView.destroy() }
        }
    }

    /**
     * @param webParams：远程页面params
     * @param callback 页面回调，url 无效时回调 code 0
     * @ 默认使用XDWebBridgeFragment 展示页面
     * @ 可以在url加上参数xdNoUI=true 不显示界面，直接在后台加载
     */
    fun openWebPage(webParams: WebParams, callback: WebActionCallback? = null) {
        // Empty or malformed urls report code 0 with null data and open nothing, which is the
        // contract in the doc comment.
        if (webParams.url.isEmpty() || !URLUtil.isValidUrl(webParams.url)) {
            callback?.onAction(0, null)
            return
        }
        try {
            val parse = Uri.parse(webParams.url)
            // With xdNoUI=true the page loads in a web view that is never attached to a layout,
            // and results go through callback.
            val noUI = parse.getBooleanQueryParameter("xdNoUI", false)
            if (noUI) {
                val webView = XDBridgeWebView(webParams.activity)
                webView.setWebActionCallback(callback)
                webView.loadUrl(webParams.url)
                return
            }
        } catch (_: Throwable) {
        }
        // Reached when xdNoUI is absent or false, and also when parsing throws, because the catch
        // swallows the error and falls through.
        XDWebBridgeFragment.newInstance(webParams, callback).show(webParams.activity.fragmentManager, "XDWebBridgeFragment")
    }

    /**
     * 15s 后destroy 资源回收
     * @ 回调 code 0 时立即destroy
     */
    fun preloadWebPage(webParams: WebParams) {
        // An empty url preloads nothing and schedules no destroy.
        if (webParams.url.isEmpty()) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        val webView = XDBridgeWebView(webParams.activity)
        // Changes the user agent so the page can tell this load is a preload.
        webView.setPreloadTag()
        // 15s后 destroy 垃圾收集
        val destroyWebView = Runnable {
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("WebRequest preloadWebPage destroy webView for url: ${webParams.url}")
            }
            webView.destroy()
        }
        // Non-zero codes are ignored, so in that case the web view lives until the 15 s task runs.
        webView.setWebActionCallback { code, _ ->
            if (code == 0) {
                // 保证移除handler，防止重复销毁webView
                handler.removeCallbacks(destroyWebView)
                webView.destroy()
            }
        }
        webView.loadUrl(webParams.url)
        // 15000 ms is the 15 s in the doc comment. It is posted after loadUrl on the same
        // main-looper handler that the code-0 path removes it from.
        handler.postDelayed(destroyWebView, 15000)
    }
}
