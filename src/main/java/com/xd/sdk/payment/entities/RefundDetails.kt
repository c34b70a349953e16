package com.xd.sdk.payment.entities

/**
 * A refunded order the player has to pay again. platform: 1 iOS, 2 Google; supplyStatus 1 means
 * a repay is owed (the client sets 5 once repaid). price is filled in by the client.
 */
class RefundDetails {
    @JvmField var tradeNo: String? = null
    @JvmField var productId: String? = null
    @JvmField var platform: Int = 0
    @JvmField var supplyStatus: Int = 0
    @JvmField var price: String? = null
    @JvmField var currency: String? = null
    @JvmField var refundAmount: String? = null
}
