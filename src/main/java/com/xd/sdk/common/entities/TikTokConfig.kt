/*
 * Gson-mapped TikTok settings holding a nullable client key.
 */
package com.xd.sdk.common.entities

import com.google.gson.annotations.SerializedName

data class TikTokConfig(@SerializedName("client_key") val clientKey: String?)
