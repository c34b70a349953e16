/*
 * Two ad-attribution sub-configs under tt_config and gdt_config; either may be null.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

/**
 * 广告归因配置
 */
data class ADConfig(
  @SerializedName("tt_config") @JvmField val ttConfig: TTConfig?,
  @SerializedName("gdt_config") @JvmField val gdtConfig: GDTConfig?
) {

  data class TTConfig(
    @SerializedName("enable") @JvmField val enable: Boolean
  ) {
    /**
     * Getter for the enable field.
     */
    fun isEnable(): Boolean {
      return enable
    }
  }

  data class GDTConfig(
    @SerializedName("user_action_set_id") @JvmField val userActionSetID: String?,
    @SerializedName("app_secret_key") @JvmField val appSecretKey: String?
  )
}
