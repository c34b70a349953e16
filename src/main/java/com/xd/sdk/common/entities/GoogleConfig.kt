package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName


/**
 * 配置文件中的 Google 配置
 */
data class GoogleConfig(@SerializedName("client_id") @JvmField val googleClientId: String?)
