package com.xd.sdk.common.entities

/**
 * GET /api/init/v2/agreement 下发的协议配置，也作为本地缓存
 */
data class AgreementConfigV2(
    val agreementVersion: String? = null,
    val agreementRegion: String? = null,
    val titleFirst: String? = null,
    val summaryFirst: String? = null,
    val promptFirst: String? = null,
    val title: String? = null,
    val summary: String? = null,
    val prompt: String? = null,
    val agree: String? = null,
    val disagree: String? = null,
    val agreeAll: String? = null,
    val options: List<AgreementOptionConfig>? = null,
    val subAgreements: List<SubAgreement>? = null
)
