package com.xd.sdk.taptap.bridge.update

import android.app.Activity

/**
 * 更新
 */
interface Update {
    /**
     * 更新游戏
     */
    fun updateGame(activity: Activity?, appId: String?, callback: ((String) -> Unit)?)

    /**
     * 检查是否强制更新
     */
    fun checkForceUpdate()

}
