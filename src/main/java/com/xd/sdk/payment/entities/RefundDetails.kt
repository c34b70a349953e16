package com.xd.sdk.payment.entities;

/**
 * A refunded order the player has to pay again. platform: 1 iOS, 2 Google; supplyStatus 1 means
 * a repay is owed (the client sets 5 once repaid). price is filled in by the client.
 */
public class RefundDetails {
    public String tradeNo;
    public String productId;
    public int platform;
    public int supplyStatus;
    public String price;
    public String currency;
    public String refundAmount;
}
