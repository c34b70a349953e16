package com.xd.sdk.common.bean

import com.google.gson.annotations.SerializedName

/**
 * description: 事件对象
 */
data class ADReportEvent(
    /**	是	string	事件名称*/
    @SerializedName("event_name")
    val eventName: String?,
    /**	是	map	事件参数*/
    @SerializedName("params")
    val paramsMap: Map<String, Any>?
)
