/*
 * Wraps a DeviceConfig under the JSON key config, with type defaulting to PUSH.
 */
package com.xd.sdk.common.data.model

import com.google.gson.annotations.SerializedName

data class DevicePreferencesConfig(
    val type: String = "PUSH",
    @SerializedName("config") val deviceConfig: DeviceConfig,
)
