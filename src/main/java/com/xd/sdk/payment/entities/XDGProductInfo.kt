package com.xd.sdk.payment.entities

/**
 * 商品信息 / Product Information
 * 表示支付模块中的商品详情 / Represents product details in payment module
 */
data class XDGProductInfo(
    val productId: String,   // 商品ID / Product ID
    val displayPrice: String, // 显示价格 / Display price
    val title: String,       // 商品标题 / Product title
    val description: String  // 商品描述 / Product description
)
