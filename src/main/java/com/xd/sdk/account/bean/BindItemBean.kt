package com.xd.sdk.account.bean

/**
 * One bound account of /api/account/v1/bind/list.
 */
data class BindItemBean(
    @JvmField val loginName: String?,
    @JvmField val openId: String?
)
