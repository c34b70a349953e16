package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

/**
 * 游戏参数
 */
data class TapDBConfig(
  val enable: Boolean,
  val channel: String?,
  @SerializedName("game_version") val gameVersion: String?,
  @SerializedName("track_on_role_id") val trackOnRoleId: Boolean
) {

  // tapdb登录埋点属性
  var deviceLoginProperties: JSONObject? = null

}
