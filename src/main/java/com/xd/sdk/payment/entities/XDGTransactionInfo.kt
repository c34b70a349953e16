package com.xd.sdk.payment.entities;

/**
 * A purchase the game may restore (XDPaymentCore.queryRestoredPurchases / restorePurchase).
 */
public class XDGTransactionInfo {
    private final PurchaseDetails originPurchaseDetails;
    /** Used by restorePurchase when the original purchase is absent. */
    public PurchaseDetails replenishmentOrderPurchaseDetails;

    private XDGTransactionInfo(PurchaseDetails originPurchaseDetails) {
        this.originPurchaseDetails = originPurchaseDetails;
    }

    public PurchaseDetails getOriginPurchaseDetails() {
        return originPurchaseDetails;
    }

    public static class Builder {
        private final PurchaseDetails purchaseDetails;

        public Builder(PurchaseDetails purchaseDetails) {
            this.purchaseDetails = purchaseDetails;
        }

        public XDGTransactionInfo build() {
            return new XDGTransactionInfo(purchaseDetails);
        }
    }
}
