package com.xd.sdk.payment.entities;

/**
 * The order a legacy payment flow works on. orderId starts as the refund trade number (or "") and
 * is replaced by the server's tradeNo once the order is created. orderType: 0 Google and new CN,
 * 1 repay, 3 legacy CN. promotion marks a purchase submitted without a billing flow (promo-code
 * exchange, restore).
 */
public class LegacyOrderInfo {
    public String orderId;
    public String productId;
    public String roleId;
    public String serverId;
    public String ext;
    public int orderType;
    public int orderSource;
    public String gameOrderId;
    public boolean promotion;

    public LegacyOrderInfo(String orderId, String productId, String roleId, String serverId, String ext,
                           int orderType, int orderSource, String gameOrderId, boolean promotion) {
        this.orderId = orderId;
        this.productId = productId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.ext = ext;
        this.orderType = orderType;
        this.orderSource = orderSource;
        this.gameOrderId = gameOrderId;
        this.promotion = promotion;
    }

    @Override
    public String toString() {
        return "LegacyOrderInfo{orderId='" + orderId + "', productId='" + productId + "', roleId='" + roleId
                + "', serverId='" + serverId + "', ext='" + ext + "', orderType=" + orderType
                + ", orderSource=" + orderSource + ", gameOrderId='" + gameOrderId + "', promotion=" + promotion + "}";
    }
}
