/*
 * Adapts the bridge update service to the Update implementation. It turns the engine's
 * IBridgeCallback into the plain string callback that UpdateImpl expects.
 */
package com.xd.sdk.taptap.bridge.update

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback

/**
 * 桥接服务
 */
class BridgeUpdateImpl : BridgeUpdate {
    /**
     * 实现类
     */
    private val _impl: Update = UpdateImpl()

    /**
     * 更新游戏
     */
    override fun updateGame(activity: Activity?, appId: String?, callback: IBridgeCallback?) {
        // A null bridge callback stays null, so UpdateImpl sends no result in that case.
        _impl.updateGame(activity, appId, callback?.let {
            return@let { result: String -> it.onResult(result) }
        })
    }

    /**
     * 检查是否强制更新
     */
    override fun checkForceUpdate() {
        _impl.checkForceUpdate()
    }
}
