package com.xd.sdk.web.bean

/**
 * JS bridge 方法对页面的回复：页面收到 {"status":"Success","data":…} 或
 * {"status":"Failed","message":…,"errorCode":…}
 */
sealed class WebBridgeResponse {
    class Success(val data: Any? = null) : WebBridgeResponse()

    class Failed(val errorCode: Any? = null, val message: String) : WebBridgeResponse()
}
