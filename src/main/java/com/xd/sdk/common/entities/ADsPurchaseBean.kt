package com.xd.sdk.common.entities;

/**
 * 广告归因的购买事件数据
 */
public class ADsPurchaseBean {
    public String orderId;
    public String productName;
    public String productId;
    public int quantity;
    public String paymentChannel;
    public String currency;
    public boolean success;
    public int revenue;

    public ADsPurchaseBean(String orderId, String productName, String productId, int quantity,
                           String paymentChannel, String currency, boolean success, int revenue) {
        this.orderId = orderId;
        this.productName = productName;
        this.productId = productId;
        this.quantity = quantity;
        this.paymentChannel = paymentChannel;
        this.currency = currency;
        this.success = success;
        this.revenue = revenue;
    }
}
