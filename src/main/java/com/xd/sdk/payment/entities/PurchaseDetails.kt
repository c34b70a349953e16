package com.xd.sdk.payment.entities;

import com.android.billingclient.api.Purchase;

/**
 * The fields of a Play purchase the payment flows read. empty() stands for "no purchase", as
 * RxJava carries no null.
 */
public class PurchaseDetails {
    public String productId;
    public String orderId;
    public String purchaseToken;
    /** Purchase.PurchaseState: 1 purchased, 2 pending. */
    public int purchaseState;
    public boolean isAcknowledged;
    public Purchase originPurchase;

    private PurchaseDetails() {
    }

    public static PurchaseDetails empty() {
        return new PurchaseDetails();
    }

    @Override
    public String toString() {
        return "PurchaseDetails{productId='" + productId + "', orderId='" + orderId + "', purchaseState="
                + purchaseState + ", isAcknowledged=" + isAcknowledged + "}";
    }

    public static class Builder {
        private final Purchase purchase;

        public Builder(Purchase purchase) {
            this.purchase = purchase;
        }

        public PurchaseDetails build() {
            PurchaseDetails details = new PurchaseDetails();
            details.originPurchase = purchase;
            details.productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
            details.orderId = purchase.getOrderId();
            details.purchaseToken = purchase.getPurchaseToken();
            details.purchaseState = purchase.getPurchaseState();
            details.isAcknowledged = purchase.isAcknowledged();
            return details;
        }
    }
}
