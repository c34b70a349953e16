/*
 * Builds a fixed payment channel description from a pay type name.
 */
package com.xd.sdk.payment.entities

import kotlin.jvm.JvmStatic

data class PayChannelTypeBean(
    val channelType: Int,
    val channelName: String,
    val subChannelCode: String?,
    val paymentType: Int
) {
    companion object {
        /**
         * Lets Java code call this as a static method.
         */
        @JvmStatic
        fun generateByPayType(payType: String): PayChannelTypeBean {
            // Matching is exact and case-sensitive. Alipay and WeChatPay share channelType 13 and
            // paymentType 1 and differ only in subChannelCode. Any other string, including an
            // empty one, throws IllegalArgumentException.
            return when (payType) {
                "Alipay" -> PayChannelTypeBean(13, "Alipay", "alipay_qr", 1)
                "WeChatPay" -> PayChannelTypeBean(13, "WeChatPay", "wx_pub_qr", 1)
                "CloudQuickPay" -> PayChannelTypeBean(21, "CloudQuickPay", null, 3)
                else -> throw IllegalArgumentException("Unknown pay type: $payType")
            }
        }
    }
}
