/*
 * Exposes payment operations as the ISC service "XDPayment", where each static method hands its
 * work to the payment core, the global payment component or the payment logger. init needs to run
 * before the others, since it sets up the core with the activity and configures the feature
 * factory from the package type. It then branches on region: it registers the domestic UnionPay
 * ISC service or the third-party payment scheme handler, never both. checkRefund turns the legacy
 * payment callback into a Callback<Boolean> with an XDGError.
 */
package com.xd.sdk.payment.isc

import android.app.Activity
import android.content.pm.ResolveInfo
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscMethod
import com.xd.sdk.core.isc.IscService
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.core.scheme.SchemeDispatcher
import com.xd.sdk.payment.PaymentFeatureFactory
import com.xd.sdk.payment.XDPaymentCore
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.impl.TDSGlobalPaymentComponent
import com.xd.sdk.payment.scheme.ThirdPartyPaymentSchemeHandler
import com.xd.sdk.payment.wallet.LegacyPaymentResult
import kotlin.jvm.JvmStatic

/**
 * 支付服务实现，负责处理支付相关的ISC方法调用
 */
@IscService("XDPayment")
object IscXDPaymentService {

    /**
     * 初始化支付服务
     */
    @JvmStatic
    @IscMethod("init")
    fun init(activity: Activity, initParams: InitParams) {
        XDPaymentCore.getInstance().init(activity)
        // 初始化支付特性工厂
        PaymentFeatureFactory.init(initParams.packageType)
        val configManager = XDConfigManager.getInstance()
        // In the CN region only the domestic service is registered, so the /thirdPartyPayment
        // scheme handler exists only outside CN.
        if (configManager.isRegionTypeCN()) {
            registerChinaPayment()
        } else {
            SchemeDispatcher.registerHandler(ThirdPartyPaymentSchemeHandler())
        }
    }

    @JvmStatic
    @IscMethod("checkIncompleteTransaction4Upload")
    fun checkIncompleteTransaction4Upload() {
        // Returns nothing and takes no callback, so the caller is never told the outcome of the
        // check.
        TDSGlobalPaymentComponent.getInstance().checkIncompleteTransaction4Upload()
    }

    /**
     * 检查退款状态
     */
    @JvmStatic
    @IscMethod("checkRefundStatusWithUI")
    fun checkRefund(activity: Activity, callback: Callback<Boolean>) {
        XDPaymentCore.getInstance().checkRefundStatusWithUI(object : LegacyPaymentCallback<Any?>() {
            override fun onPaymentCallback(result: LegacyPaymentResult?, data: Any?) {
                // Only code 60000 counts as success. A null result gives XDGError(60001, "unknown
                // error"), and a result with code 60002 and no debugMessage gives XDGError(60002,
                // "unknown error").
                if (result != null && 60000 == result.code) {
                    callback.onCallback(true, null)
                } else {
                    callback.onCallback(
                        false, XDGError(
                            result?.code ?: 60001,
                            result?.debugMessage ?: "unknown error"
                        )
                    )
                }
            }
        })
    }

    @JvmStatic
    @IscMethod("logCallCCTPageInfo")
    fun logCallCCTPageInfo(resolveInfo: ResolveInfo) {
        XDLogger.i("logCallCCTPageInfo called: $resolveInfo")
        // The info is logged locally first, then handed unchanged to the payment logger.
        PaymentLogger.getInstance().callCCTPageInfo(resolveInfo)
    }

    /**
     * 注册国内支付方式
     */
    private fun registerChinaPayment() {
        // 使用反射来注册 IscPaymentUPPay
        try {
            // If this class cannot be loaded, Class.forName throws, and the catch only logs it, so
            // init still finishes without UnionPay registered.
            val clazz = Class.forName("com.xd.sdk.payment.uppay.isc.IscPaymentUPPay")
            IscServiceManager.register(clazz)
        } catch (t: Throwable) {
            XDLogger.e("register IscPaymentUPPay failed: ${t.message}")
        }
    }
}
