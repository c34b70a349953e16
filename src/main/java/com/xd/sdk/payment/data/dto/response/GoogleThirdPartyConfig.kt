/*
 * Response holding an optional URL, which may be null.
 */
package com.xd.sdk.payment.data.dto.response

data class GoogleThirdPartyConfig(
    val url: String?
)
