/*
 * Request parameters for building a third-party payment URL, where only redirectUri is serialized
 * under an explicit JSON name.
 */
package com.xd.sdk.payment.data.dto.request

import com.google.gson.annotations.SerializedName

/**
 * Region is the only nullable field.
 */
data class ThirdPartyUrlParams(
    val orderId: String,
    val extras: String,
    val region: String?,
    val appId: String,
    val lang: String,
    val eventSessionId: String,
    val sdkVer: String,
    val platform: String,
    val wxApp: String,
    @SerializedName("redirect_uri")
    val redirectUri: String,
    val env: String
)
