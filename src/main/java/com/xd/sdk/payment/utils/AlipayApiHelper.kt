/*
 * Wraps the Alipay SDK checks: choosing the sandbox or online environment, testing whether the SDK
 * class is present, and testing whether any of three Alipay app packages is installed. The first
 * two catch every Throwable and log it, so callers get a boolean or no effect instead of an
 * exception.
 */
package com.xd.sdk.payment.utils

import android.content.Context

import com.alipay.sdk.app.EnvUtils
import com.xd.sdk.common.utils.AppUtils
import com.xd.sdk.common.utils.XDLogger

import kotlin.jvm.JvmStatic

internal object AlipayApiHelper {
    private const val ALIPAY_ONLINE_PACKAGE_NAME = "com.eg.android.AlipayGphone"
    private const val ALIPAY_SANDBOX_PACKAGE_NAME = "com.eg.android.AlipayGphoneRC"
    private const val ALIPAY_HK_PACKAGE_NAME = "hk.alipay.wallet"

    @JvmStatic
    fun setEnv(isSandbox: Boolean) {
        try {
            EnvUtils.setEnv(if (isSandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
        } catch (e: Throwable) {
            XDLogger.w("setEnv error: ${e.message}")
        }
    }

    @JvmStatic
    fun isAlipayEnable(): Boolean {
        return try {
            // Loading the class by name tells whether the SDK is bundled; any Throwable, such as
            // ClassNotFoundException, gives false.
            Class.forName("com.alipay.sdk.app.PayTask")
            true
        } catch (e: Throwable) {
            XDLogger.w("check alipay env error: $e")
            false
        }
    }

    @JvmStatic
    fun isAlipayInstalledNative(context: Context): Boolean {
        // Checks stop at the first installed package, in the order online, sandbox, HK.
        return AppUtils.checkApkExist(context, ALIPAY_ONLINE_PACKAGE_NAME)
                || AppUtils.checkApkExist(context, ALIPAY_SANDBOX_PACKAGE_NAME)
                || AppUtils.checkApkExist(context, ALIPAY_HK_PACKAGE_NAME)
    }
}
