// Placeholder for com.xd.sdk.web.bean.WebBridgeResponse, the answer type of the web module's
// JavaScript bridge (not written yet), in the form the account module's web function writes it;
// it lets that function compile. Delete with this folder when the web module comes into the build.
package com.xd.sdk.web.bean

sealed class WebBridgeResponse {
    class Success(val payload: Any?) : WebBridgeResponse()
    class Failed(val errorCode: Any? = null, val errorMsg: String) : WebBridgeResponse()
}
