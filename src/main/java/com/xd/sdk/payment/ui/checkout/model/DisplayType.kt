/*
 * Lists the payment display types. Each QR variant shares its app counterpart's payType and
 * differs only in channel.
 */
package com.xd.sdk.payment.ui.checkout.model

/**
 * 支付方式显示类型，包含基础支付类型和具体支付渠道
 */
sealed class DisplayType(val payType: String, val channel: String) {
    object Alipay : DisplayType("Alipay", "Alipay")
    object AlipayQr : DisplayType("Alipay", "Alipay_qr")
    object WeChatPay : DisplayType("WeChatPay", "WeChatPay")
    object WeChatPayQr : DisplayType("WeChatPay", "WeChatPay_qr")
    object CloudQuickPay : DisplayType("CloudQuickPay", "CloudQuickPay")
}
