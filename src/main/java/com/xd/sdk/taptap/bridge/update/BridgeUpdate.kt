package com.xd.sdk.taptap.bridge.update

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService

/**
 * 桥接服务
 */
@BridgeService("XDGBridgeUpdate")
interface BridgeUpdate : IBridgeService {

    /**
     * 更新游戏
     */
    @BridgeMethod("updateGame")
    fun updateGame(activity: Activity?, @BridgeParam("appId") appId: String?, callback: IBridgeCallback?)

    /**
     * 检查是否强制更新
     */
    @BridgeMethod("checkForceUpdate")
    fun checkForceUpdate()

}
