/*
 * Wraps an HTTP code, a business code and messages in one throwable. convert2XDGError keeps
 * bizCode, not httpCode, when it maps to the SDK error.
 */
package com.xd.sdk.common.net

import com.xd.sdk.common.base.XDGError

data class NetworkError(
    val httpCode: Int,
    val bizCode: Int,
    val errorMsg: String?,
    val detailMsg: String? = errorMsg,
    val errorDataMap: Map<String, Any>? = null,
) : Exception(errorMsg)

fun NetworkError.convert2XDGError(): XDGError {
    return XDGError(bizCode, this.errorMsg, this.detailMsg)
        .also { it.errorDataMap = this.errorDataMap }
}
