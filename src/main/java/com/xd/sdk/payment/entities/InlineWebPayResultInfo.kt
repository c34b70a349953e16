package com.xd.sdk.payment.entities

/**
 * An inline web pay order's state (0 paid, 3 failed, 4 cancelled, as OrderStatusData).
 */
data class InlineWebPayResultInfo(
    @JvmField val tradeNo: String?,
    @JvmField val orderStatus: Int
)
