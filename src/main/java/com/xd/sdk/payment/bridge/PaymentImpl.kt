/*
 * Adapts the JSON- and callback-based Payment bridge interface onto XDGPayment's typed calls. Each
 * method logs its input, turns nullable arguments into what XDGPayment expects, and passes an
 * anonymous PaymentResultCallback. Both the success and error branches serialize a one-key map
 * through GsonUtils into a JSON string for the bridge callback. No state is kept between calls,
 * and results are dropped when the bridge callback is null.
 */
package com.xd.sdk.payment.bridge

import android.app.Activity
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.XDGPayment
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.entities.XDGProductInfo
import org.json.JSONObject

class PaymentImpl : Payment {

    override fun queryWithProductIds(
        productIds: Array<String>?,
        callback: ((String) -> Unit)?
    ) {
        // contentToString has a nullable receiver, so a null array logs as "null" instead of
        // throwing.
        XDLogger.i("Bridge call queryWithProductIds: ${productIds.contentToString()}")

        // A null array is passed on as an empty list rather than rejected here.
        XDGPayment.queryWithProductIds(
            productIds?.toList() ?: emptyList(),
            object : PaymentResultCallback<List<XDGProductInfo>> {
                override fun onSuccess(data: List<XDGProductInfo>) {
                    // The success JSON has the single key "products" and failures use "error", so
                    // the caller branches on which key is present.
                    callback?.invoke(GsonUtils.obj2Json(mapOf("products" to data)))
                }

                override fun onError(xdgError: XDGError) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to xdgError)))
                }
            }
        )
    }

    override fun payWithParams(
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: ((String) -> Unit)?
    ) {
        XDLogger.i("Bridge call payWithParams: paramsJson: $paramsJson")

        // Without an Activity the call is refused locally, and the caller gets code 60020 with
        // "activity is null" under the same "error" key as SDK failures.
        if (activity == null) {
            callback?.invoke(
                GsonUtils.obj2Json(
                    mapOf(
                        "error" to mapOf(
                            "code" to 60020,
                            "msg" to "activity is null"
                        )
                    )
                )
            )
            // Returning here keeps XDGPayment.payWithParams from ever receiving a null Activity.
            return
        }

        val paymentParams = XDGPaymentParams.newBuilder().apply {
            // With a null paramsJson no setter runs, and build() sees only the builder's defaults.
            paramsJson?.apply {
                // optString yields an empty string for a missing key, so absent fields never raise
                // errors.
                setGameOrderId(optString("gameOrderId"))
                setProductId(optString("productId"))
                setProductName(optString("productName"))
                // optDouble returns NaN when "payAmount" is missing or not numeric, and that NaN
                // reaches setPayAmount unchanged.
                setPayAmount(optDouble("payAmount"))
                setRoleId(optString("roleId"))
                setServerId(optString("serverId"))
                setExt(optString("extra"))
            }
        }.build()
        XDGPayment.payWithParams(
            activity,
            paymentParams,
            object : PaymentResultCallback<XDGOrderInfo> {
                override fun onSuccess(data: XDGOrderInfo) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("orderInfo" to data)))
                }

                override fun onError(xdgError: XDGError) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to xdgError)))
                }
            }
        )
    }

    override fun queryPendingPurchases(
        callback: ((String) -> Unit)?
    ) {
        XDLogger.i("Bridge call queryPendingTransactions")

        // This call takes no parameters, and the result JSON holds either "pendingPurchases" or
        // "error".
        XDGPayment.queryPendingPurchase(
            object : PaymentResultCallback<List<XDGPendingPurchase>> {
                override fun onSuccess(data: List<XDGPendingPurchase>) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("pendingPurchases" to data)))
                }

                override fun onError(xdgError: XDGError) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to xdgError)))
                }
            }
        )
    }

    override fun handlePendingTransaction(
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: ((String) -> Unit)?
    ) {
        XDLogger.i("Bridge call handlePendingTransaction: paramsJson: $paramsJson")

        // This is the same local 60020 refusal as payWithParams, returning before
        // XDGPayment.handlePendingPurchase is reached.
        if (activity == null) {
            callback?.invoke(
                GsonUtils.obj2Json(
                    mapOf(
                        "error" to mapOf(
                            "code" to 60020,
                            "msg" to "activity is null"
                        )
                    )
                )
            )
            return
        }

        // The params are built exactly as in payWithParams, with the same keys and missing-key
        // defaults.
        val paymentParams = XDGPaymentParams.newBuilder().apply {
            paramsJson?.apply {
                setGameOrderId(optString("gameOrderId"))
                setProductId(optString("productId"))
                setProductName(optString("productName"))
                setPayAmount(optDouble("payAmount"))
                setRoleId(optString("roleId"))
                setServerId(optString("serverId"))
                setExt(optString("extra"))
            }
        }.build()
        XDGPayment.handlePendingPurchase(
            activity,
            paymentParams,
            object : PaymentResultCallback<Any> {
                override fun onSuccess(data: Any) {
                    // The untyped success value goes under "orderInfo", the key payWithParams
                    // uses, so callers can parse both results alike.
                    callback?.invoke(GsonUtils.obj2Json(mapOf("orderInfo" to data)))
                }

                override fun onError(xdgError: XDGError) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to xdgError)))
                }
            }
        )
    }
}
