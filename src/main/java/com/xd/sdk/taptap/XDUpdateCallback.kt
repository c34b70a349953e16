package com.xd.sdk.taptap

/**
 * 更新流程的回调
 */
fun interface XDUpdateCallback {
    /**
     * 取消更新
     */
    fun onCancel()
}
