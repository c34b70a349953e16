/*
 * Google Play implementation of IPaymentFeatures, where every store call goes through
 * TDSGlobalPaymentComponent. Product queries run on a new thread, are mapped to XDGProductInfo and
 * are delivered on the main thread. A purchase is validated and logged as started, and a loading
 * indicator is shown. A LegacyPaymentCallback is then given the order info and an inner callback,
 * and only after that is the payment process started. That callback turns code 60000 into success
 * and any other code into an error. The two pending-purchase methods always fail with code 60030
 * and do no store work.
 */
package com.xd.sdk.payment.impl

import android.app.Activity
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.payment.IPaymentFeatures
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.LegacyOrderInfo
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.entities.XDGProductInfo
import com.xd.sdk.payment.wallet.LegacyPaymentResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

class GooglePaymentFeatures : BasePayment(), IPaymentFeatures {

    /**
     * Each product detail becomes one XDGProductInfo built from its id, formatted price, name and
     * description.
     */
    override fun queryWithProductIds(productIds: List<String>, callback: PaymentResultCallback<in List<XDGProductInfo>>) {
        TDSGlobalPaymentComponent.getInstance()
            .queryWithProducts(productIds)
            .map<List<XDGProductInfo>> { productsDetails ->
                productsDetails.map { productDetail ->
                    val oneOffer = productDetail.googleOneTimePurchaseOfferDetails
                    // When a product has no one-time purchase offer details, its price is reported
                    // as an empty string instead of null.
                    XDGProductInfo(
                        productDetail.productId,
                        oneOffer?.formattedPrice ?: "",
                        productDetail.name,
                        productDetail.description
                    )
                }
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSingleObserver<List<XDGProductInfo>>() {
                override fun onSuccess(productsDetails: List<XDGProductInfo>) {
                    callback.onSuccess(productsDetails)
                }

                override fun onError(throwable: Throwable) {
                    // Every query failure is reported as 60001 with the throwable's message, which
                    // may be null.
                    callback.onError(XDGError(60001, throwable.message))
                }
            })
    }

    override fun payWithParams(activity: Activity, paymentParams: XDGPaymentParams, callback: PaymentResultCallback<in XDGOrderInfo>) {
        //针对google支付, 检查paymentParam参数
        validatePayment(activity, paymentParams).apply {
            // A Failure is reported, and nothing else runs because only the Success branch
            // continues.
            if (this is XDResult.Failure) {
                callback.onError(error)
            }
            if (this is XDResult.Success) {
                PaymentLogger.getInstance().paymentStart(paymentParams.productId, 0);
                activity.showLoading()
                val info = XDGOrderInfo(
                    paymentParams.gameOrderId,
                    paymentParams.productId,
                    paymentParams.serverId,
                    paymentParams.roleId,
                    paymentParams.ext
                )
                // Translates the component's result: a null result becomes an unknown error, code
                // 60000 returns the caller's order info, and any other code is passed on with its
                // debugMessage.
                val legacyPaymentCallback: LegacyPaymentCallback<Any?> = object : LegacyPaymentCallback<Any?>() {
                    override fun onPaymentCallback(result: LegacyPaymentResult?, data: Any?) {
                        if (result == null) {
                            callback.onError(XDGError.unknownError())
                            return
                        }
                        if (result.code == 60000) {
                            callback.onSuccess(info)
                        } else {
                            callback.onError(XDGError(result.code, result.debugMessage))
                        }
                    }
                }

                // Filled before startPaymentProcess so the legacy callback already holds the game
                // order, product, role, server and ext values when the process begins.
                legacyPaymentCallback.fillOrderInfo(
                    LegacyOrderInfo(
                        "",
                        paymentParams.productId,
                        paymentParams.roleId,
                        paymentParams.serverId,
                        paymentParams.ext,
                        0,
                        0,
                        paymentParams.gameOrderId,
                        false
                    )
                )

                // This is the only place in this method that dismisses the loading indicator; it
                // also hands the result and data to the component to display.
                legacyPaymentCallback.setInnerCallBack() { result, data ->
                    LoadingManager.dismissLoading()
                    TDSGlobalPaymentComponent.getInstance().showPurchaseResult(activity, result, data)
                }
                // Started last, after both the order info and the inner callback are set on the
                // legacy callback.
                TDSGlobalPaymentComponent.getInstance()
                    .startPaymentProcess(activity, paymentParams.productId, legacyPaymentCallback)

            }
        }
    }

    override fun queryPendingPurchases(callback: PaymentResultCallback<in List<XDGPendingPurchase>>) {
        XDLogger.w("GooglePay queryPendingTransactions is unsupported")
        // No query is made; the caller always gets error 60030.
        callback.onError(XDGError(60030, "queryPendingTransactions is unsupported"))
    }

    override fun handlePendingPurchase(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<Any>
    ) {
        // The activity and params are not used; the caller always gets error 60030.
        XDLogger.w("handlePendingTransaction is unsupported")
        callback.onError(XDGError(60030, "handlePendingTransaction is unsupported"))
    }

}
