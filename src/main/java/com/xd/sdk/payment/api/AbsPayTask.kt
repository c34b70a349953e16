/*
 * Base for one payment channel: it holds optional purchase-event parameters, and each subclass
 * names its channel, gives its type code and starts the actual payment.
 */
package com.xd.sdk.payment.api

import android.app.Activity
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean

abstract class AbsPayTask internal constructor() {
    /**
     * The getter is renamed for the JVM so it does not clash with the explicit
     * getPurchaseEventParametersBean() function below, which has the same JVM signature.
     */
    @get:JvmName("purchaseEventParametersBean")
    var purchaseEventParametersBean: XDGPurchaseEventParametersBean? = null
    fun getPurchaseEventParametersBean() = purchaseEventParametersBean
    abstract fun getPayChannelName(): String

    abstract fun getPayChannelType(): Int
    abstract fun goRealPay(
        activity: Activity, orderInfoStr: String?,
        paymentCallback: LegacyPaymentCallback<Any?>?
    )
}
