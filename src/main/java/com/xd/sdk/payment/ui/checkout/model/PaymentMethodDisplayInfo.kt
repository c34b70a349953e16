package com.xd.sdk.payment.ui.checkout.model

/**
 * 支付方式显示信息模型，基于 PaymentMethodConfig 映射而来
 */
data class PaymentMethodDisplayInfo(
    val displayName: String,
    val icon: Int,
    val displayType: DisplayType,
    val useQrCode: Boolean = false,
    val isRecommend: Boolean = false
)
