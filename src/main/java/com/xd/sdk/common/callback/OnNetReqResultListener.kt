/*
 * Callback for a network request: typed data, or HTTP code plus error.
 */
package com.xd.sdk.common.callback

import com.xd.sdk.common.base.XDGError

/**
 * Description: 网络请求结果回调
 */
interface OnNetReqResultListener<T> {

    fun onSuccess(data: T)

    fun onFailure(httpErrCode: Int, xdgError: XDGError)
}
