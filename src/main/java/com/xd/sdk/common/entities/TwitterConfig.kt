package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName


/**
 * 配置文件中的 Twitter 配置
 */
data class TwitterConfig(
  @SerializedName("consumer_key") @JvmField val consumerKey: String?,
  @SerializedName("consumer_secret") @JvmField val consumerSecret: String?
)
