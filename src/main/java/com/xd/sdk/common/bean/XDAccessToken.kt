package com.xd.sdk.common.bean

/**
 * 登录后下发的 MAC token，用于请求签名
 */
data class XDAccessToken(
    val kid: String,
    val macKey: String,
    val tokenType: String? = null,
    val macAlgorithm: String? = null
)
