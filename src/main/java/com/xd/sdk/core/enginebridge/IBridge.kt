/*
 * Contract for an engine bridge: JSON calls, JSON-described handlers with callbacks, and service
 * objects registered by class.
 */
package com.xd.sdk.core.enginebridge

import android.app.Activity

interface IBridge {
    /**
     * 初始化Bridge
     */
    fun init(activity: Activity?)

    fun callHandler(json: String?)

    fun registerHandler(json: String?, callback: IBridgeCallback?)

    /**
     * 底层Bridge注册
     */
    fun register(clz: Class<out IBridgeService>, service: IBridgeService)
}
