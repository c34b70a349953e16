package com.xd.sdk.common.data.model

/**
 * Device push settings; every field defaults to null, so any may be omitted.
 */
data class DeviceConfig(
    val enabled: Boolean? = null,
    val enabledDaytime: Boolean? = null,
    val enabledNighttime: Boolean? = null,
    val pushType: String? = null,
    val pushId: String? = null,
)
