/*
 * Single-method listener taking a bound flag and an optional XDGError, usable as a lambda.
 */
package com.xd.sdk.common.callback

import com.xd.sdk.common.base.XDGError

/**
 * 绑定结果回调
 */
fun interface XDGBindResultCallback {
    fun onBindResult(isBind: Boolean, error: XDGError?)
}
