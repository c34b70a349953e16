/*
 * Bridges the web page's "auth" call to the account service's loginByType method and reports the
 * outcome back to the page. The loginEntryType string from the request JSON is resolved first,
 * then passed with a user callback. That callback sends Success with the user or Failed with the
 * error. Exceptions thrown before or during the call become a Failed response carrying only a
 * message.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.web.bean.WebBridgeResponse
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class ThirdLoginWebFunction : IWebFunction {
    override fun getName(): String {
        return "auth"
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        kotlin.runCatching {
            // Resolved before the call so that the failure message below can include the entry
            // type.
            val loginEntryTypeByName = LoginEntryType.getLoginEntryTypeByName(
                JSONObject(data).optString("loginEntryType")
            )
            IscServiceManager.getService("XDAccount").getMethod("loginByType").call<Any?>(
                loginEntryTypeByName,
                object : Callback<XDGUser> {
                    override fun onCallback(t: XDGUser?, xdgError: XDGError?) {
                        // Success is decided only by the absence of an error, not by the user
                        // value, so a null user with no error is still sent as Success.
                        if (xdgError == null) {
                            callbackFunction.callback(WebBridgeResponse.Success(t))
                        } else {
                            callbackFunction.callback(
                                WebBridgeResponse.Failed(
                                    xdgError,
                                    "auth by $loginEntryTypeByName failed"
                                )
                            )
                        }
                    }

                }
            )
        }.onFailure {
            // Unlike the service failure branch, no error object is attached here; when the
            // exception has no message, the text is "error".
            callbackFunction.callback(
                WebBridgeResponse.Failed(
                    message = it.message ?: "error"
                )
            )
        }
    }
}
