package com.xd.sdk.payment.entities;

/**
 * An order whose purchase token still has to reach the server.
 */
public class LegacyOrder {
    public final LegacyOrderInfo orderInfo;
    public final PurchaseDetails purchaseDetails;

    public LegacyOrder(LegacyOrderInfo orderInfo, PurchaseDetails purchaseDetails) {
        this.orderInfo = orderInfo;
        this.purchaseDetails = purchaseDetails;
    }
}
