package com.xd.sdk.web.bridge

import org.json.JSONObject

/**
 * 承载 web view 的界面，接收需要由界面处理的 JS bridge 调用（关闭、导航栏、背景色、游戏消息）
 */
interface IWebViewContainer {
    fun providerJsBridgeData(functionName: String, data: JSONObject)
}
