/*
 * Handles four page-layout calls that share one path: the request JSON is parsed and passed, under
 * the function's name, to the web view container when one exists. The four singleton subclasses
 * differ only in that name, which getName returns and the handler checks. Only closePage has a
 * fallback when there is no container: the parsed object goes to the web action callback as a map
 * with action code 0, and then the web view is destroyed. Unparsable JSON is ignored, and no reply
 * is sent.
 */
package com.xd.sdk.web.function

import com.google.gson.reflect.TypeToken
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

sealed class UiWebFunction(private val functionName: String) : IWebFunction {

    override fun getName(): String = functionName

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        runCatching { JSONObject(data) }
            .onSuccess { o ->

                if (functionName == "closePage") {
                    // close web 进行拦截
                    webView.providerWebViewContainer()?.let { container ->
                        container.providerJsBridgeData(functionName, o)
                    } ?: run {
                        // With no container, closePage reports the page's JSON as a map with code
                        // 0 and then destroys the web view. If no action callback is set, only
                        // destroy runs.
                        webView.getWebActionCallback()?.onAction(
                            0,
                            GsonUtils.getGson().fromJson(

                                o.toString(),
                                object : TypeToken<Map<String, Any>>() {}.type
                            )
                        )
                        webView.destroy()
                    }
                } else {
                    // For navigation, backgroundColor and closeButton, nothing happens when there
                    // is no container.
                    webView.providerWebViewContainer()?.let { container ->
                        container.providerJsBridgeData(name, o)
                    }
                }

            }
    }

    /**
     * Each subclass is an object, so one shared instance serves every list it is registered in.
     */
    object ClosePageWebFunction : UiWebFunction("closePage")
    object NavigationWebFunction : UiWebFunction("navigation")
    object BackgroundColorWebFunction : UiWebFunction("backgroundColor")
    object CloseButtonWebFunction : UiWebFunction("closeButton")
}
