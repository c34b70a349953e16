/*
 * Chainable callbacks that run only for the matching variant and return the same result.
 */
@file:JvmName("XDResultKt")

package com.xd.sdk.core.base

import com.xd.sdk.common.base.XDGError

/**
 * 成功回调
 */
fun <T> XDResult<T>.onSuccess(action: (T) -> Unit) = apply {
    if (this is XDResult.Success) {
        action(data)
    }
}

/**
 * 失败回调
 */
fun <T> XDResult<T>.onFailure(action: (XDGError) -> Unit) = apply {
    if (this is XDResult.Failure) {
        action(error)
    }
}
