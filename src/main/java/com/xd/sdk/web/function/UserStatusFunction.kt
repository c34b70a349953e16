/*
 * Passes a user status change sent by the page under the name "registerUserStatusListener" to the
 * status callback held by the account service. The userStatus and message fields are read from the
 * request JSON. The callback is then fetched from the service's getUserStatusChangeCallback method
 * and invoked. Failure to fetch it is only logged, and nothing is returned to the page.
 */
package com.xd.sdk.web.function

import com.xd.sdk.common.callback.XDGUserStatusChangeCallback
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.web.bridge.CallbackFunction
import com.xd.sdk.web.bridge.IBridgeWebView
import com.xd.sdk.web.bridge.IWebFunction
import org.json.JSONObject

class UserStatusFunction : IWebFunction {

    override fun getName(): String {
        return TAG
    }

    override fun handler(
        webView: IBridgeWebView,
        data: String,
        callbackFunction: CallbackFunction
    ) {
        XDLogger.i("Web bridge callFunction name $name \n with data: $data ")
        runCatching { JSONObject(data) }
            .onSuccess { o ->
                val userStatus = o.optInt("userStatus")
                val message = o.optString("message")
                // The cast throws if the call returns anything else, including null, and that case
                // goes to the onFailure logging below.
                runCatching {
                    IscServiceManager.getService(
                        "XDAccount"
                    )
                        .getMethod("getUserStatusChangeCallback")
                        .call() as XDGUserStatusChangeCallback
                }.onSuccess {
                    it.userStatusChange(userStatus, message)
                }.onFailure {
                    XDLogger.e("Failed to get user status change callback: ${it.message}")
                }
            }
    }

    companion object {
        const val TAG = "registerUserStatusListener"
    }
}
