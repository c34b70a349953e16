package com.xd.sdk.payment.entities;

/**
 * Body of the purchase-token upload: the server checks the token for its order (tradeNo) and
 * delivers the product.
 */
public class SubmitOrderParams {
    public int channelType;
    public String outTradeNo;
    public int paymentType;
    public String productId;
    public String purchaseToken;
    public String tradeNo;
    public String channelOrderId;
    public int orderType;
    public String appServerId;
    public String appRoleId;
    public String remark;

    public SubmitOrderParams(int channelType, String outTradeNo, int paymentType, String productId,
                             String purchaseToken, String tradeNo, String channelOrderId, int orderType,
                             String appServerId, String appRoleId, String remark) {
        this.channelType = channelType;
        this.outTradeNo = outTradeNo;
        this.paymentType = paymentType;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.tradeNo = tradeNo;
        this.channelOrderId = channelOrderId;
        this.orderType = orderType;
        this.appServerId = appServerId;
        this.appRoleId = appRoleId;
        this.remark = remark;
    }
}
