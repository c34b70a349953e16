package com.xd.sdk.payment.models

/**
 * 消费购买参数数据类
 */
data class ConsumePurchaseParams(
    val xdOrderId: String?,
    val billingOrderId: String?,
    val purchaseToken: String?,
    val purchaseState: Int,
    val productId: String?,
    val isAcknowledged: Boolean
)
