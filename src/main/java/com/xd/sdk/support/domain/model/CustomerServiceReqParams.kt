package com.xd.sdk.support.domain.model

/**
 * 客服页面请求参数：path 为客服页面路径，params 为附加的查询串（角色信息与额外参数，可为空）
 */
data class CustomerServiceReqParams(val path: String, val params: String?)
