package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

/**
 * 配置文件中的 Facebook 配置
 */
data class FacebookConfig(
  @SerializedName("app_id") @JvmField val appId: String?,
  @SerializedName("client_token") @JvmField val clientToken: String?,
  @SerializedName("permissions") @JvmField val permissionList: List<String>?
)
