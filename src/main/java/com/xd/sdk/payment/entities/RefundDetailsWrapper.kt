package com.xd.sdk.payment.entities

/**
 * The repay orders of the user, with the store prices found for their products.
 */
class RefundDetailsWrapper(
    @JvmField val refundDetailsList: List<RefundDetails>,
    @JvmField val skuPriceMap: Map<String, String>?
)
