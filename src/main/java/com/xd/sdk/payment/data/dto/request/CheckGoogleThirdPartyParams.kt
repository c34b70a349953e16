/*
 * Immutable holder for country, currency, SKU, role and server, plus nested URL and extra
 * parameters.
 */
package com.xd.sdk.payment.data.dto.request

data class CheckGoogleThirdPartyParams(
    val countryCode: String,
    val currency: String,
    val productSkuCode: String,
    val roleId: String,
    val serverId: String,
    val urlParams: ThirdPartyUrlParams,
    val extra: ThirdPartyExtraParams
)
