/*
 * Public static entry points for payment. Each method runs the same sequence: a repeat-click
 * guard, an SDK initialization check, then selecting an implementation from PaymentFeatureFactory,
 * after which it forwards the call to that implementation. Errors from the initialization check or
 * the factory reach the callback through onError. A call rejected by the click guard returns
 * without invoking the callback at all. A new implementation object is created for each call, so
 * no state is kept here between calls.
 */
package com.xd.sdk.payment

import android.app.Activity

import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.CheckClickHelper
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.entities.XDGProductInfo

object XDGPayment {

    /**
     * 查询商品信息
     * @param productIds 商品ID
     * @param callback 商品信息回调
     */
    @JvmStatic
    fun queryWithProductIds(productIds: List<String>,
                            callback: PaymentResultCallback<List<XDGProductInfo>>) {
        // When this guard trips, the caller's callback is never called, so code waiting on it gets
        // no result.
        if (CheckClickHelper.antiShakeClickWithTips()) return
        if (!XDGCommon.isInitialized()) {
            // Returns the Unit result of onError, which ends the method after reporting.
            return callback.onError(XDGError.notInitError())
        }
        // Success forwards to the chosen implementation; Failure, for example no package type
        // outside CN, is passed to onError.
        val result = PaymentFeatureFactory.create()
        if (result is XDResult.Success) {
            result.data.queryWithProductIds(productIds, callback)
        }
        if (result is XDResult.Failure) {
            callback.onError(result.error)
        }
    }

    /**
     * 发起支付
     * @param activity 当前Activity
     * @param paymentParams 支付参数
     * @param callback 支付结果回调
     */
    @JvmStatic
    fun payWithParams(activity: Activity,
                      paymentParams: XDGPaymentParams,
                      callback: PaymentResultCallback<XDGOrderInfo>) {
        // Same guard, then init check, then factory order as queryWithProductIds; the activity is
        // handed on unchanged to the implementation.
        if (CheckClickHelper.antiShakeClickWithTips()) return
        if (!XDGCommon.isInitialized()) {
            return callback.onError(XDGError.notInitError())
        }
        val result = PaymentFeatureFactory.create()
        if (result is XDResult.Success) {
            result.data.payWithParams(activity, paymentParams, callback)
        }
        if (result is XDResult.Failure) {
            callback.onError(result.error)
        }
    }

    /**
     * 查询未完成订单
     * @param callback 未完成订单结果回调
     */
    @JvmStatic
    fun queryPendingPurchase(
        callback: PaymentResultCallback<List<XDGPendingPurchase>>
    ) {
        if (CheckClickHelper.antiShakeClickWithTips()) return
        if (!XDGCommon.isInitialized()) {
            return callback.onError(XDGError.notInitError())
        }
        val result = PaymentFeatureFactory.create()
        if (result is XDResult.Success) {
            result.data.queryPendingPurchases(callback)
        }
        if (result is XDResult.Failure) {
            callback.onError(result.error)
        }
    }

    /**
     * 处理未完成订单
     * @param activity 当前Activity
     * @param paymentParams 支付参数
     * @param callback 支付结果回调
     */
    @JvmStatic
    fun handlePendingPurchase(activity: Activity,
                              paymentParams: XDGPaymentParams,
                              callback: PaymentResultCallback<Any>) {
        // Uses the same checks as the other entry points before forwarding.
        if (CheckClickHelper.antiShakeClickWithTips()) return
        if (!XDGCommon.isInitialized()) {
            return callback.onError(XDGError.notInitError())
        }
        val result = PaymentFeatureFactory.create()
        if (result is XDResult.Success) {
            result.data.handlePendingPurchase(activity, paymentParams, callback)
        }
        if (result is XDResult.Failure) {
            callback.onError(result.error)
        }
    }
}
