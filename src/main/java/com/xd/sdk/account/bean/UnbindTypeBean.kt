package com.xd.sdk.account.bean

/**
 * Body of /api/account/v1/unbind: the login type to unbind, and the verification code where the
 * unbind asks for one.
 */
data class UnbindTypeBean @JvmOverloads constructor(
    val type: Int,
    private val code: String? = null
)
