package com.xd.sdk.common.bean

/**
 * 当次应上报的事件总数
 */
data class ADReportCompleteResult(
    /**	是	int	当次应上报的事件总数*/
    val count: Int
)
