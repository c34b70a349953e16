package com.xd.sdk.payment.entities

/**
 * 待处理订单 / Pending purchase
 */
data class XDGPendingPurchase(
    val purchaseToken: String?, // 支付令牌 / Purchase token
    val productId: String?      // 商品ID / Product ID
)
