/*
 * Immutable product id with a Long price, and data-class equality compares both.
 */
package com.xd.sdk.payment.data.dto.request

data class ThirdPartyExtraParams(
    val productId: String,
    val price: Long
)
