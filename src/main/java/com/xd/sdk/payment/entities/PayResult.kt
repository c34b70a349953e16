package com.xd.sdk.payment.entities

import com.android.billingclient.api.BillingResult

/**
 * Whether the billing flow launched; the purchase itself comes later through onPurchasesUpdated.
 */
data class PayResult(
    @JvmField val billingResult: BillingResult
)
