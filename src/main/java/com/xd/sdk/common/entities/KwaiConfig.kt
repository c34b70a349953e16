/*
 * Holds a nullable app id that Gson maps from the JSON key app_id.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class KwaiConfig(
  @SerializedName("app_id") val appId: String?
)
