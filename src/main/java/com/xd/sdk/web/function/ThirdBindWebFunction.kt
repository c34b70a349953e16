/*
 * Bridges the web page's "bind" call to the account service's bindByType method and reports the
 * outcome back through the callback function. The request JSON's loginEntryType string is mapped
 * to a LoginEntryType and passed along with a Boolean callback. The service's result becomes a
 * Success or Failed response. Any exception thrown while parsing or calling becomes a Failed
 * response instead.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class ThirdBindWebFunction : IWebFunction {
    override fun getName(): String {
        return "bind"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        kotlin.runCatching {
            // The service and its method are looked up by name on every call; if the lookup or the
            // call throws, onFailure below answers the page.
            IscServiceManager.getService("XDAccount").getMethod("bindByType").call<Any?>(
                LoginEntryType.getLoginEntryTypeByName(
                    JSONObject(data).optString("loginEntryType")
                ),
                object : Callback<Boolean?> {
                    override fun onCallback(success: Boolean?, xdgError: XDGError?) {
                        callbackFunction.callback(
                            if (success == true) {
                                // Only an explicit true counts as success. Null and false both
                                // take the Failed branch, using the error's message, or "bind
                                // failed" when there is none.
                                WebBridgeResponse.Success(mapOf("success" to success))
                            } else {
                                WebBridgeResponse.Failed(
                                    mapOf("success" to success),
                                    xdgError?.message ?: "bind failed",
                                )
                            }
                        )
                    }

                }
            )
        }.onFailure {
            // Exceptions from JSON parsing or the service call are reported as success false, with
            // the exception's message.
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    mapOf("success" to false),
                    it.message ?: "bind failed",
                )
            )
        }
    }
}
