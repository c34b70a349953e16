package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

/**
 * 配置文件中的 AppsFlyer 配置
 */
data class AppsFlyerConfig(@SerializedName("dev_key") @JvmField val devKey: String?)
