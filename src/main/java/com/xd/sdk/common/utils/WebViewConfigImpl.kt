package com.xd.sdk.common.utils

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.xd.sdk.common.base.CommonJSHandler
import com.xd.sdk.common.base.ICommonJSInterface
import com.xd.sdk.common.base.ICommonMessageHandler
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject

/**
 * 普通网页的 JS bridge：页面开始加载时注入 window._xd_jsbridge，页面以
 * window._xd_jsbridge.invoke(JSON 字符串) 发送 {"name": …, "data": …}；
 * name 为 action_close 时关闭所在界面，其余消息在主线程由 jsDataSubject 发出
 */
abstract class WebViewConfigImpl(private val activity: Activity?) : WebJsBridgeConfigDelegate,
    ICommonMessageHandler {

    val jsDataSubject: PublishSubject<JSONObject> = PublishSubject.create()

    private val jsHandler = CommonJSHandler(this)

    override fun configure(webView: WebView, jsWebViewClientDelegate: JsWebViewClientDelegate?) {
        webView.addJavascriptInterface(object : ICommonJSInterface {
            @JavascriptInterface
            override fun methodInvoke(jsonStr: String) {
                jsHandler.sendJSMethodInvokeData(jsonStr)
            }
        }, JS_INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return jsWebViewClientDelegate?.shouldOverrideUrlLoading(view, url)
                    ?: super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                view?.evaluateJavascript(JS_BRIDGE, null)
                jsWebViewClientDelegate?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                jsWebViewClientDelegate?.onPageFinished(view, url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                jsWebViewClientDelegate?.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }

    override fun onJSJsonDataCall(jsonStr: String?) {
        val json = try {
            JSONObject(jsonStr ?: "")
        } catch (e: Exception) {
            XDLogger.w("js bridge data is not JSON: $jsonStr")
            return
        }
        if (json.optString(WebJsBridgeConfigDelegate.ACTION_EXTRA_NAME) == WebJsBridgeConfigDelegate.ACTION_CLOSE) {
            close()
        } else {
            jsDataSubject.onNext(json)
        }
    }

    /**
     * 页面要求关闭
     */
    protected open fun close() {
        activity?.finish()
    }

    companion object {
        private const val JS_INTERFACE_NAME = "xd_android"
        private const val JS_BRIDGE = "(function (window) {\n" +
                "  window._xd_jsbridge = {\n" +
                "    invoke: function (jsonString) {\n" +
                "      window.$JS_INTERFACE_NAME.methodInvoke(jsonString)\n" +
                "    },\n" +
                "  };\n" +
                "  window._xd_jsbridge.env = {};\n" +
                "})(window);"
    }
}
