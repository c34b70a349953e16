/*
 * Lambda-friendly listener taking an init success flag and an optional message.
 */
package com.xd.sdk.common.callback

/**
 * 初始化结果回调
 */
fun interface XDGInitCallback {
    fun initCallback(success: Boolean, message: String?)
}
