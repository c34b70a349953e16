package com.xd.sdk.common.entities

/**
 * 广告归因的购买事件数据
 */
data class ADsPurchaseBean(
  @JvmField val orderId: String?,
  @JvmField val productName: String?,
  @JvmField val productId: String?,
  @JvmField val quantity: Int,
  @JvmField val paymentChannel: String?,
  @JvmField val currency: String?,
  @JvmField val success: Boolean,
  @JvmField val revenue: Int
)
