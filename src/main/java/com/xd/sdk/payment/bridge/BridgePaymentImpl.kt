/*
 * This class adapts the bridge service onto a Payment instance. Each method passes its arguments
 * through unchanged. Each non-null IBridgeCallback is wrapped in a lambda that forwards the result
 * string to onResult.
 */
package com.xd.sdk.payment.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import org.json.JSONObject

/**
 * The internal constructor means only this module can create the bridge implementation.
 */
class BridgePaymentImpl internal constructor() : BridgePayment {
    /**
     * A single PaymentImpl is created with each bridge instance and handles all four calls.
     */
    private val _impl: Payment = PaymentImpl()

    override fun queryWithProductIds(productIds: Array<String>?, callback: IBridgeCallback?) {
        // The null check forwards a missing callback as null, instead of a lambda that would call
        // through a null reference.
        _impl.queryWithProductIds(productIds, if (callback != null) ({ result -> callback.onResult(result) }) else null)
    }

    override fun payWithParams(activity: Activity?, paramsJson: JSONObject?, callback: IBridgeCallback?) {
        _impl.payWithParams(activity, paramsJson, if (callback != null) ({ result -> callback.onResult(result) }) else null)
    }

    override fun queryPendingPurchases(callback: IBridgeCallback?) {
        _impl.queryPendingPurchases(if (callback != null) ({ result -> callback.onResult(result) }) else null)
    }

    override fun handlePendingTransaction(activity: Activity?, paramsJson: JSONObject?, callback: IBridgeCallback?) {
        _impl.handlePendingTransaction(activity, paramsJson, if (callback != null) ({ result -> callback.onResult(result) }) else null)
    }
}
