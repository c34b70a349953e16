package com.xd.sdk.common.callback

import com.xd.sdk.common.base.XDGError

/**
 * Description: 网络请求结果回调
 */
interface OnNetReqResultListener<T> {

    /**
     * data may be null even when the request succeeds.
     */
    fun onSuccess(data: T?)

    /**
     * xdgError is nullable, so httpErrCode may be the only detail.
     */
    fun onFailure(httpErrCode: Int, xdgError: XDGError?)
}
