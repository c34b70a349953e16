/*
 * Maps a server PaymentMethodConfig to local display info by channelType: 4 is Alipay, 3 is WeChat
 * Pay and 21 is UnionPay cloud quick pay. Any other value throws IllegalArgumentException, so
 * callers must filter unsupported configs. For Alipay and WeChat, whether the app is installed
 * chooses between the in-app and QR-scan variants, with different name, icon and display type.
 * isRecommend is always copied unchanged.
 */
@file:JvmName("PaymentMethodDisplayInfoKt")

package com.xd.sdk.payment.ui.checkout.model

import android.content.Context
import com.xd.sdk.common.entities.PaymentMethodConfig
import com.xd.sdk.common.utils.AppUtils
import com.xd.sdk.common.utils.WeChatUtils
import com.xd.sdk.payment.R
import com.xd.sdk.payment.utils.AlipayApiHelper

/**
 * 将 PaymentMethodConfig 映射到 PaymentMethodDisplayInfo，包含本地 UI 映射逻辑
 * @return PaymentMethodDisplayInfo 支付方式显示信息
 */
fun PaymentMethodConfig.map2DisplayInfo(context: Context): PaymentMethodDisplayInfo {
    return when (channelType) {
        4 -> {
            // 动态判断支付宝显示名
            if (AlipayApiHelper.isAlipayInstalledNative(context)) {
                PaymentMethodDisplayInfo(
                    displayName = "支付宝",
                    icon = R.drawable.icon_alipay,
                    displayType = DisplayType.Alipay,
                    useQrCode = false,
                    isRecommend = isRecommend
                )
            } else {
                PaymentMethodDisplayInfo(
                    displayName = "支付宝扫码",
                    icon = R.drawable.icon_alipay_scan,
                    displayType = DisplayType.AlipayQr,
                    useQrCode = true,
                    isRecommend = isRecommend
                )
            }
        }

        3 -> {
            // Without WeChat installed, the scan variant switches to DisplayType.WeChatPayQr and
            // sets useQrCode.
            if (WeChatUtils.isWeChatAppInstalled(context)) {
                PaymentMethodDisplayInfo(
                    displayName = "微信支付",
                    icon = R.drawable.icon_wxpay,
                    displayType = DisplayType.WeChatPay,
                    useQrCode = false,
                    isRecommend = isRecommend
                )
            } else {
                PaymentMethodDisplayInfo(
                    displayName = "微信扫码",
                    icon = R.drawable.icon_wechat_scan,
                    displayType = DisplayType.WeChatPayQr,
                    useQrCode = true,
                    isRecommend = isRecommend
                )
            }
        }

        21 -> {
            // Unlike the other channels, name, icon and display type stay fixed. Only useQrCode
            // changes, becoming true when no package "com.unionpay" is found.
            PaymentMethodDisplayInfo(
                displayName = "银联云闪付",
                icon = R.drawable.icon_union_pay,
                displayType = DisplayType.CloudQuickPay,
                useQrCode = !AppUtils.checkApkExist(context, "com.unionpay"),
                isRecommend = isRecommend
            )
        }

        else -> throw IllegalArgumentException("Unsupported channel type: $channelType")
    }
}
