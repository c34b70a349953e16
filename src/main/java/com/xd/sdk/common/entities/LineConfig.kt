package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName


/**
 * 配置文件中的 Line 配置
 */
data class LineConfig(@SerializedName("channel_id") @JvmField val channelId: String?)
