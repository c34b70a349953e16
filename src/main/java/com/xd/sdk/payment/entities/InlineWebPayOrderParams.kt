package com.xd.sdk.payment.entities;

/**
 * Body of the inline web pay order: the create-order fields with the page's return URL.
 */
public class InlineWebPayOrderParams extends CheckPayParams {
    public String returnUrl;

    public InlineWebPayOrderParams(String appRoleId, String appServerId, int channelType, String currency, int orderType,
                                   String outTradeNo, int paymentType, String productId, String remark, String userId,
                                   String returnUrl, String refundTradeNo, String eventSessionId, String price,
                                   String priceAmountMicros) {
        super(appRoleId, appServerId, channelType, currency, orderType, outTradeNo, paymentType, productId, remark,
                userId, refundTradeNo, eventSessionId, price, priceAmountMicros);
        this.returnUrl = returnUrl;
    }
}
