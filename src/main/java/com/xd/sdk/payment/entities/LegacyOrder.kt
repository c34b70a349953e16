package com.xd.sdk.payment.entities

/**
 * An order whose purchase token still has to reach the server.
 */
class LegacyOrder(
    @JvmField val orderInfo: LegacyOrderInfo?,
    @JvmField val purchaseDetails: PurchaseDetails?
)
