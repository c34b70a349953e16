package com.xd.sdk.payment.entities

/**
 * A purchase the game may restore (XDPaymentCore.queryRestoredPurchases / restorePurchase).
 */
class XDGTransactionInfo private constructor(
    val originPurchaseDetails: PurchaseDetails?
) {
    /** Used by restorePurchase when the original purchase is absent. */
    @JvmField var replenishmentOrderPurchaseDetails: PurchaseDetails? = null

    class Builder(private val purchaseDetails: PurchaseDetails?) {
        fun build(): XDGTransactionInfo {
            return XDGTransactionInfo(purchaseDetails)
        }
    }
}
