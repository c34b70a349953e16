package com.xd.sdk.account.entity

import com.google.gson.annotations.SerializedName
import com.xd.sdk.common.bean.XDAccessToken

/**
 * Answer of /api/login/v1/token/refresh: updated tells whether a newly issued token came with it.
 */
data class RefreshToken(
    @SerializedName("updated") @JvmField val isUpdated: Boolean,
    val token: XDAccessToken?
) {
    fun isUpdated(): Boolean {
        return isUpdated
    }
}
