// Placeholder for com.xd.sdk.payment.utils.AlipayApiHelper (src/main/java/...) while the Alipay SDK
// is left out of the build; it lets the payment core compile. Alipay is neither in the build nor
// installed, and there is no sandbox to switch. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.utils

import android.content.Context

internal object AlipayApiHelper {
    @JvmStatic
    fun setEnv(isSandbox: Boolean) {
    }

    @JvmStatic
    fun isAlipayEnable(): Boolean = false

    @JvmStatic
    fun isAlipayInstalledNative(context: Context): Boolean = false
}
