package com.xd.sdk.common.bean

import com.xd.sdk.common.utils.ServerTimeManager

/**
 * 登录后下发的 MAC token，用于请求签名；expiresAt 为过期时刻（秒），0 表示不过期
 */
data class XDAccessToken @JvmOverloads constructor(
    val kid: String,
    val macKey: String,
    val tokenType: String? = null,
    val macAlgorithm: String? = null,
    val expiresAt: Long = 0
) {
    /**
     * 按校准后的服务器时间判断
     */
    val isExpired: Boolean
        get() = expiresAt > 0 && ServerTimeManager.instance.getCalibrationTime() >= expiresAt * 1000
}
