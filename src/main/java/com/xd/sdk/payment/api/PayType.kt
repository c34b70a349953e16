/*
 * These are the allowed payment-channel names, exposed as string constants. The annotation lets
 * lint check that annotated String values use one of them.
 */
package com.xd.sdk.payment.api

import androidx.annotation.StringDef

/**
 * Source retention keeps the annotation out of compiled classes. It exists only for lint checks.
 */
@Retention(
    AnnotationRetention.SOURCE
)
@StringDef(
    PayType.WECHAT_PAY,
    PayType.ALIPAY,
    PayType.CLOUD_QUICK_PAY
)
annotation class PayType {
    companion object {
        const val WECHAT_PAY: String = "WeChatPay"
        const val ALIPAY: String = "Alipay"
        const val CLOUD_QUICK_PAY: String = "CloudQuickPay"
    }
}
