package com.xd.sdk.common.entities

/**
 * POST /api/account/v1/agreement/confirm 的请求体
 */
data class AgreementConfirmParam(
    val clientId: String,
    val deviceId: String,
    val agreementRegion: String?,
    val agreementVersion: String?,
    val userId: String,
    val extras: Map<String, Any>?
)
