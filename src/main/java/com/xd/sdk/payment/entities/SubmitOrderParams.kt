package com.xd.sdk.payment.entities

/**
 * Body of the purchase-token upload: the server checks the token for its order (tradeNo) and
 * delivers the product.
 */
data class SubmitOrderParams(
    @JvmField val channelType: Int,
    @JvmField val outTradeNo: String?,
    @JvmField val paymentType: Int,
    @JvmField val productId: String?,
    @JvmField val purchaseToken: String?,
    @JvmField val tradeNo: String?,
    @JvmField val channelOrderId: String?,
    @JvmField val orderType: Int,
    @JvmField val appServerId: String?,
    @JvmField val appRoleId: String?,
    @JvmField val remark: String?
)
