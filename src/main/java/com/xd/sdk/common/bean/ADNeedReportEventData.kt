/*
 * Holds an interval and a nullable list of report events.
 */
package com.xd.sdk.common.bean

data class ADNeedReportEventData(
    val interval: Int,
    val events: List<ADReportEvent>?
)
