package com.xd.sdk.common.bean

/**
 * 全量归因数据已上报完成
 */
data class ADReportCompleteParams(
    /**	是	string	用户 ID */
    val userId: String?,
    /**否	string	tracking 回传的 KEY */
    val clientId: String?,
    /**	否	string	tracking 回传的 KEY */
    val tClientId: String?
)
