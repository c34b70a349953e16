package com.xd.sdk.payment.entities;

/**
 * Body of the create-order request. channelType: 2 Google Play; paymentType 0 for an app
 * purchase; refundTradeNo is the refund order a repay settles ("" otherwise).
 */
public class CheckPayParams {
    public String appRoleId;
    public String appServerId;
    public int channelType;
    public String currency;
    public int orderType;
    public String outTradeNo;
    public int paymentType;
    public String productId;
    public String remark;
    public String userId;
    public String refundTradeNo;
    public String eventSessionId;
    public String price;
    public String priceAmountMicros;

    public CheckPayParams(String appRoleId, String appServerId, int channelType, String currency, int orderType,
                          String outTradeNo, int paymentType, String productId, String remark, String userId,
                          String refundTradeNo, String eventSessionId, String price, String priceAmountMicros) {
        this.appRoleId = appRoleId;
        this.appServerId = appServerId;
        this.channelType = channelType;
        this.currency = currency;
        this.orderType = orderType;
        this.outTradeNo = outTradeNo;
        this.paymentType = paymentType;
        this.productId = productId;
        this.remark = remark;
        this.userId = userId;
        this.refundTradeNo = refundTradeNo;
        this.eventSessionId = eventSessionId;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }
}
