/*
 * Gson fills channelName from the JSON key channel_name_android; it may be null.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class PushConfig(
  @SerializedName("channel_name_android") val channelName: String?
)
