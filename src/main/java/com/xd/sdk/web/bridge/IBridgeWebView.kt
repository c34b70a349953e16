/*
 * Contract a web view fulfils for the JS bridge. It injects objects, runs scripts, registers
 * page-callable functions, and calls page functions. It also holds the Activity, container and
 * action callback that bridge functions reach through it.
 */
package com.xd.sdk.web.bridge

import android.app.Activity
import com.xd.sdk.common.callback.WebActionCallback

/**
 * 带 JS bridge 的 web view
 */
interface IBridgeWebView {
    fun addJavascript(obj: Any, interfaceName: String)

    fun evaluate(script: String, obj: Any?)

    /**
     * 调用页面的方法，页面回复后 callback 收到回复的 JSON 字符串
     */
    fun callHandler(handler: String, data: Any?, callback: ((String) -> Unit)?)

    fun registerHandler(handler: IWebFunction)

    fun attachActivity(activity: Activity)

    fun providerActivity(): Activity?

    fun providerWebViewContainer(): IWebViewContainer?

    fun setWebViewContainer(webViewContainer: IWebViewContainer?)

    fun setWebActionCallback(callback: WebActionCallback?)

    fun getWebActionCallback(): WebActionCallback?

    fun loadUrl(url: String)

    fun destroy()
}
