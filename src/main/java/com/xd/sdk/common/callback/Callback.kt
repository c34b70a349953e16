package com.xd.sdk.common.callback

import com.xd.sdk.common.base.XDGError

/**
 * 通用结果回调：成功时 error 为 null
 */
fun interface Callback<T> {
    fun onCallback(t: T?, xdgError: XDGError?)
}
