/*
 * Bundles a Play Billing result with a list of purchases into one immutable value.
 */
package com.xd.sdk.payment.entities

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchasesResultWrapper(
    val billingResult: BillingResult,
    val purchasesList:  List<Purchase>
)
