/*
 * Holds a region, its area code, display names for both, and a mutable selection flag.
 */
package com.xd.sdk.account.v2.bean

import com.google.gson.annotations.Expose

data class AreaCodeInfo(
    val region: String?,
    val regionName: String?,
    val areaCode: String?,
    val areaCodeName: String?,
    @Expose var isSelected: Boolean = false
)
