package com.xd.sdk.payment.entities;

/**
 * A Google purchase started and not yet settled: kept by IncompleteTransactionManager until its
 * token has reached the server and the purchase is consumed.
 */
public class IncompleteTransactionBean {
    public String gameOrderId;
    public String productId;
    public String roleId;
    public String serverId;
    public String ext;
    public int orderType;
    public String xdTradeNo;

    public IncompleteTransactionBean(LegacyOrderInfo orderInfo) {
        if (orderInfo != null) {
            gameOrderId = orderInfo.gameOrderId;
            productId = orderInfo.productId;
            roleId = orderInfo.roleId;
            serverId = orderInfo.serverId;
            ext = orderInfo.ext;
            orderType = orderInfo.orderType;
        }
    }

    public void setXdTradeNo(String xdTradeNo) {
        this.xdTradeNo = xdTradeNo;
    }
}
