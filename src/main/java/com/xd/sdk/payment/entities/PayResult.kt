package com.xd.sdk.payment.entities;

import com.android.billingclient.api.BillingResult;

/**
 * Whether the billing flow launched; the purchase itself comes later through onPurchasesUpdated.
 */
public class PayResult {
    public final BillingResult billingResult;

    public PayResult(BillingResult billingResult) {
        this.billingResult = billingResult;
    }
}
