/*
 * Starts a game update through XDTapUpdate and reports outcomes to the caller as JSON strings
 * built by GsonUtils.
 */
package com.xd.sdk.taptap.bridge.update

import android.app.Activity
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.taptap.XDTapUpdate

/**
 * 实现类
 */
class UpdateImpl : Update {
    /**
     * 更新游戏
     */
    override fun updateGame(activity: Activity?, appId: String?, callback: ((String) -> Unit)?) {
        // Without an activity the update cannot start, so the caller gets an error JSON with code
        // 60020 and the method returns early.
        if (activity == null) {
            callback?.invoke(GsonUtils.obj2Json(mapOf("error" to mapOf("code" to 60020, "msg" to "activity is null"))))
            return
        }
        // XDTapUpdate invokes this lambda, and it reports {"cancel":true}.
        XDTapUpdate.updateGame(activity, appId) {
            callback?.invoke(GsonUtils.obj2Json(mapOf("cancel" to true)))
        }
    }

    /**
     * 检查是否强制更新
     */
    override fun checkForceUpdate() {
        XDTapUpdate.checkForceUpdate()
    }

}
