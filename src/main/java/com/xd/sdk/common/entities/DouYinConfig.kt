/*
 * Holds one nullable app id that Gson fills from the JSON key app_id.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class DouYinConfig(
  @SerializedName("app_id") val appId: String?
)
