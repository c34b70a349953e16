package com.xd.sdk.common.bean

import com.google.gson.annotations.SerializedName

/**
 * description: 是否需要回传渠道参数数据
 */
data class CheckADReportStatus(
    @SerializedName("need_report")
    val needReport: Boolean
)
