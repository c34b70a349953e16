/*
 * Gson-mapped Tap SDK settings: client credentials, server URL, permission list and a nested
 * TapDBConfig, all of them nullable.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class TapSdkConfig(
  @SerializedName("client_id") val clientId: String?,
  @SerializedName("client_token") val clientToken: String?,
  @SerializedName("server_url") val serverUrl: String?,
  @SerializedName("permissions") val permissionList: List<String>?,
  @SerializedName("db_config") val tapDBConfig: TapDBConfig?
)
