/*
 * Declares three order-creation hooks. Each receives the order id and user id, plus the payment
 * method or the error details.
 */
package com.xd.sdk.payment.payjs;

/**
 * 国内网页支付页面通过 XDWebInterface 上报的下单埋点
 */
public interface XDPayJSInterface {

    void logCreateOrder(String orderId, String userId, String paymentMethod);

    void logOrderCreateSuccess(String orderId, String userId, String paymentMethod);

    void logOrderCreateFailed(String orderId, String userId, String error, String details);
}
