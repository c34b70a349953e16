package com.xd.sdk.payment.entities

/**
 * Whether the server accepted an uploaded purchase token.
 */
data class SubmitOrderResult(
    @JvmField val isSuccess: Boolean
)
