/*
 * Picks the payment implementation for the current setup. CN-region configs always get the CN
 * implementation. Otherwise the package type recorded by init chooses between the custom-tab and
 * Google Play implementations. Outside the CN region, init must run before create, or create
 * returns a not-initialized failure.
 */
package com.xd.sdk.payment

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.data.model.PackageType
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.payment.impl.BasePayment
import com.xd.sdk.payment.impl.CNPaymentFeatures
import com.xd.sdk.payment.impl.ChromeCustomTabPaymentFeatures
import com.xd.sdk.payment.impl.GooglePaymentFeatures

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 支付功能管理
 */
object PaymentFeatureFactory {

    private val initialized = AtomicBoolean(false)

    @Volatile
    private lateinit var packageType: PackageType

    fun init(packageType: PackageType) {
        // Only the first call records a package type; later calls are ignored.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        PaymentFeatureFactory.packageType = packageType
    }

    /**
     * 创建支付功能
     */
    fun create(): XDResult<IPaymentFeatures> {
        // The region check comes first, so CN builds work without init.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            return XDResult.Success(CNPaymentFeatures())
        }
        if (!initialized.get() || !::packageType.isInitialized) {
            val error = XDGError.notInitError("Payment has not setup PackageType.")
            return XDResult.Failure(error)
        }
        val features: IPaymentFeatures = when (packageType) {
            PackageType.Normal -> ChromeCustomTabPaymentFeatures()
            PackageType.GooglePlay -> GooglePaymentFeatures()
        }
        return XDResult.Success(features)
    }
}
