// Placeholder for com.xd.sdk.payment.utils.WXPayApiHelper (src/main/java/...) while the WeChat SDK
// is left out of the build; it lets XDPaymentCore compile. WeChat Pay is not enabled, and the app
// counts as installed only when it is on the device. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.utils

import android.content.Context
import com.xd.sdk.common.utils.WeChatUtils

class WXPayApiHelper {
    companion object {
        val instance: WXPayApiHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WXPayApiHelper() }
    }

    fun isWXPayEnable(context: Context): Boolean = false

    fun isWXAppInstalled(context: Context): Boolean = WeChatUtils.isWeChatAppInstalled(context)
}
