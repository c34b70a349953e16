package com.xd.sdk.web.bridge

/**
 * 回复页面的一次调用：WebBridgeResponse，或原样转给页面的 JSON 字符串
 */
fun interface CallbackFunction {
    fun callback(response: Any?)
}
