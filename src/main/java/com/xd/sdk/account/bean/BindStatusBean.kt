package com.xd.sdk.account.bean

import com.google.gson.annotations.SerializedName

/**
 * Answer of a bind or unbind: whether it took effect.
 */
data class BindStatusBean(
    @SerializedName("status") val isStatus: Boolean
)
