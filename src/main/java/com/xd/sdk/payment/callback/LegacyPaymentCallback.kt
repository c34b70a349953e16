package com.xd.sdk.payment.callback

import com.xd.sdk.payment.entities.IncompleteTransactionBean
import com.xd.sdk.payment.entities.LegacyOrderInfo
import com.xd.sdk.payment.wallet.LegacyPaymentResult

/**
 * The caller's callback of a legacy payment flow, carrying the order it pays. A final result goes
 * through onPaymentCallbackReal: first the SDK's inner callback (loading, toast, trackers), then
 * the caller's onPaymentCallback. Early validation errors call onPaymentCallback directly.
 */
abstract class LegacyPaymentCallback<T> {
    @JvmField var originOrderInfo: LegacyOrderInfo? = null
    @JvmField var currentIncompleteTransactionBean: IncompleteTransactionBean? = null
    private var innerCallback: InnerCallback<T>? = null

    constructor()

    constructor(originOrderInfo: LegacyOrderInfo?) {
        this.originOrderInfo = originOrderInfo
    }

    abstract fun onPaymentCallback(result: LegacyPaymentResult?, data: T?)

    @Suppress("UNCHECKED_CAST")
    fun onPaymentCallbackReal(result: LegacyPaymentResult, ext: Any?) {
        innerCallback?.onPaymentCallback(result, ext as T?)
        onPaymentCallback(result, ext as T?)
    }

    fun fillOrderInfo(orderInfo: LegacyOrderInfo?) {
        this.originOrderInfo = orderInfo
    }

    fun setInnerCallBack(innerCallback: InnerCallback<T>?) {
        this.innerCallback = innerCallback
    }

    fun interface InnerCallback<T> {
        fun onPaymentCallback(paymentResult: LegacyPaymentResult, ext: T?)
    }
}
