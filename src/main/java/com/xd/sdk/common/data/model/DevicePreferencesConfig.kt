package com.xd.sdk.common.data.model

/**
 * type defaults to "PUSH"; config has no default and must always be passed.
 */
data class DevicePreferencesConfig(
    val type: String = "PUSH",
    val config: DeviceConfig,
)
