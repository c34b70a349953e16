package com.xd.sdk.common.entities

/**
 * 协议确认上报的返回
 */
data class AgreementConfirmResult(
    val agreementVersion: String? = null,
    val agreementRegion: String? = null
)
