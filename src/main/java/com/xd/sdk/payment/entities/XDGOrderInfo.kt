package com.xd.sdk.payment.entities

/**
 * 订单信息 / Order Information
 */
data class XDGOrderInfo(
    val gameOrderId: String,   // 游戏订单 ID / Game order ID
    val productId: String,     // 产品 ID / Product ID
    val serverId: String,      // 服务器 ID / Server ID
    val roleId: String,        // 角色 ID / Role ID
    val extra: String          // 额外数据 / Extra data
)
