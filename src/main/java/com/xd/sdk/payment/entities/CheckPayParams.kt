package com.xd.sdk.payment.entities

/**
 * Body of the create-order request. channelType: 2 Google Play; paymentType 0 for an app
 * purchase; refundTradeNo is the refund order a repay settles ("" otherwise).
 */
open class CheckPayParams(
    @JvmField val appRoleId: String?,
    @JvmField val appServerId: String?,
    @JvmField val channelType: Int,
    @JvmField val currency: String?,
    @JvmField val orderType: Int,
    @JvmField val outTradeNo: String?,
    @JvmField val paymentType: Int,
    @JvmField val productId: String?,
    @JvmField val remark: String?,
    @JvmField val userId: String?,
    @JvmField val refundTradeNo: String?,
    @JvmField val eventSessionId: String?,
    @JvmField val price: String?,
    @JvmField val priceAmountMicros: String?
)
