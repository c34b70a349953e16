package com.xd.sdk.payment.entities

/**
 * Passes every argument except subChannelCode on to CheckPayParams in the same order;
 * subChannelCode is the only property this class adds.
 */
class ScanQRCodeCheckPayParams(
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
    refundTradeNo: String?,
    eventSessionId: String?,
    price: String?,
    /** 价格（微单位） / Price amount in micros */
    priceAmountMicros: String?,
    /** 子渠道编码 / Sub channel code for scan QR pay */
    val subChannelCode: String?,
) : CheckPayParams(appRoleId, appServerId, channelType, currency, orderType, outTradeNo, paymentType, productId, remark, userId, refundTradeNo, eventSessionId, price, priceAmountMicros)
