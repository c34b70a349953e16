package com.xd.sdk.sharing.callback

/**
 * 分享回调
 */
interface XDGShareCallback {
    /**
     * 分享成功
     */
    fun onSuccess()

    /**
     * 分享失败
     */
    fun onFailed(code: Int, message: String)

    /**
     * 取消分享
     */
    fun onCancel()
}
