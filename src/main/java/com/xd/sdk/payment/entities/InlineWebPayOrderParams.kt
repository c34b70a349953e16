package com.xd.sdk.payment.entities

/**
 * Body of the inline web pay order: the create-order fields with the page's return URL.
 */
class InlineWebPayOrderParams(
    appRoleId: String?,
    appServerId: String?,
    channelType: Int,
    currency: String?,
    orderType: Int,
    outTradeNo: String?,
    paymentType: Int,
    productId: String?,
    remark: String?,
    userId: String?,
    @JvmField val returnUrl: String?,
    refundTradeNo: String?,
    eventSessionId: String?,
    price: String?,
    priceAmountMicros: String?
) : CheckPayParams(appRoleId, appServerId, channelType, currency, orderType, outTradeNo, paymentType, productId, remark, userId, refundTradeNo, eventSessionId, price, priceAmountMicros)
