package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

/**
 * 配置文件中的 Firebase 配置
 */
data class FirebaseConfig(@SerializedName("enable_track") @JvmField val enableTrack: Boolean)
