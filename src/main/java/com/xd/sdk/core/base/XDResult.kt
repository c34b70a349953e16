package com.xd.sdk.core.base

import com.xd.sdk.common.base.XDGError

/**
 * 总结果类
 */
sealed class XDResult<out T> {
    /**
     * 成功返回数据
     */
    data class Success<out T>(val data: T) : XDResult<T>()

    /**
     * 失败返回错误及信息
     */
    data class Failure(val error: XDGError) : XDResult<Nothing>()
}
