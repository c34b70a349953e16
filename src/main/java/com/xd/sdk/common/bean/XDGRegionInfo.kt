package com.xd.sdk.common.bean

/**
 * IP 定位或本地推算的地区信息
 */
data class XDGRegionInfo(
    var countryCode: String = "",
    var city: String? = null,
    var timeZone: String? = null,
    var locationInfoType: String? = null
)
