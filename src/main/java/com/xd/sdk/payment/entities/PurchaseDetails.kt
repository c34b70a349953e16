/*
 * Holds a copy of the Play purchase fields that the payment flows read, plus the Purchase it came
 * from. The Builder fills every field from one Purchase. empty() leaves the strings null,
 * purchaseState 0 and isAcknowledged false, so an empty instance matches neither purchased (1) nor
 * pending (2).
 */
package com.xd.sdk.payment.entities

import com.android.billingclient.api.Purchase

/**
 * The fields of a Play purchase the payment flows read. empty() stands for "no purchase", as
 * RxJava carries no null.
 */
class PurchaseDetails private constructor() {
    @JvmField var productId: String? = null
    @JvmField var orderId: String? = null
    @JvmField var purchaseToken: String? = null
    /** Purchase.PurchaseState: 1 purchased, 2 pending. */
    @JvmField var purchaseState: Int = 0
    @JvmField var isAcknowledged: Boolean = false
    @JvmField var originPurchase: Purchase? = null

    /**
     * The purchase token and originPurchase are left out of the text.
     */
    override fun toString(): String {
        return "PurchaseDetails{productId='$productId', orderId='$orderId', purchaseState=" +
                "$purchaseState, isAcknowledged=$isAcknowledged}"
    }

    companion object {
        @JvmStatic
        fun empty(): PurchaseDetails {
            return PurchaseDetails()
        }
    }

    /**
     * The Builder reads the Purchase only when build() is called, so each build() returns a new
     * snapshot.
     */
    class Builder(private val purchase: Purchase) {
        fun build(): PurchaseDetails {
            val details = PurchaseDetails()
            details.originPurchase = purchase
            // Only the first product is kept; a purchase that lists no products gives a null
            // productId.
            details.productId = if (purchase.products.isEmpty()) null else purchase.products[0]
            details.orderId = purchase.orderId
            details.purchaseToken = purchase.purchaseToken
            details.purchaseState = purchase.purchaseState
            details.isAcknowledged = purchase.isAcknowledged
            return details
        }
    }
}
