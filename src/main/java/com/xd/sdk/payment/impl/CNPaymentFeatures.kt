/*
 * Runs an in-app purchase flow that first checks the payment params. When TapSDK reports a sandbox
 * or cloud run, it hands the purchase to CNWebPaymentFeatures. Otherwise it queries the product's
 * SKU, runs a compliance spending check for non-zero prices, and shows a CheckoutDialog. Control
 * passes through a chain of asynchronous steps: payWithParams, then fetchProductSkuInfo, then
 * checkPaymentLimit, then showCheckoutDialog. Each step starts the next one only from its success
 * branch, and every failure goes to the caller's PaymentResultCallback. On success the caller gets
 * an XDGOrderInfo rebuilt from its own params, not from server data.
 */
package com.xd.sdk.payment.impl

import android.app.Activity

import com.xd.sdk.account.utils.TapComplianceHelper
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.entities.ADsPurchaseBean
import com.xd.sdk.common.tracker.ads.ADsSdkHelper
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.PayDetailsParams
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.ADPurchaseEventParamsBean
import com.xd.sdk.payment.entities.LegacyOrderInfo
import com.xd.sdk.payment.entities.ProductSkuInfo
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.ui.checkout.CheckoutDialog
import com.xd.sdk.payment.wallet.LegacyPaymentResult
import com.xd.sdk.taptap.wrapper.TapSDKWrapper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal

/**
 * 关于国内渠道支付功能的实现
 */
class CNPaymentFeatures: XDPlatformPayment(){
    override fun payWithParams(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<XDGOrderInfo>
    ) {
        // A Failure is reported through callback.onError. The safe cast below then yields null, so
        // only a Success goes on to payment.
        val validateResult = validatePayment(activity, paymentParams)
        if (validateResult is XDResult.Failure) {
            callback.onError(validateResult.error)
        }
        (validateResult as? XDResult.Success<*>)?.let {
            it.data as Boolean
            // The web path runs validatePayment again and logs its own paymentStart, so nothing is
            // logged here for that path.
            if (isRunInSandboxOrCloud()) {
                CNWebPaymentFeatures()
                    .payWithParams(activity, paymentParams, callback)
            } else {
                // The start is logged before the SKU query, so an attempt is recorded even when
                // the query later fails.
                PaymentLogger.getInstance().paymentStart(paymentParams.productId, 2)
                fetchProductSkuInfo(activity, paymentParams, callback)
            }
        }
    }

    /**
     * Queries the one requested product for the target country or region. The network call runs on
     * the io scheduler, and results come back on the main thread because the next steps show UI.
     * Only the first SKU returned is used. An empty list ends the flow with error 60001.
     */
    private fun fetchProductSkuInfo(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<XDGOrderInfo>
    ) {
        // Both listener branches dismiss this loading indicator before they call back or move on,
        // so it never stays over the checkout dialog.
        showLoading(activity)
        TDSGlobalPaymentComponent.getInstance().
        queryGameProductSkuInfo(listOf(paymentParams.productId), EnvHelper.getTargetCountryOrRegion())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<List<ProductSkuInfo>> {
                override fun onSuccess(t: List<ProductSkuInfo>) {
                    LoadingManager.dismissLoading()
                    if (t.isEmpty()) {
                        callback.onError(XDGError(60001, "query product sku info result is null or empty."))
                    } else {
                        checkPaymentLimit(activity, paymentParams, t.first(), callback)
                    }
                }

                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    LoadingManager.dismissLoading()
                    callback.onError(xdgError)
                }
            }))
    }

    private fun checkPaymentLimit(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        productSkuInfo: ProductSkuInfo,
        callback: PaymentResultCallback<XDGOrderInfo>
    ) {
        // Computes the price times 100, truncated to Int. For example, "6.00" gives 600, and
        // "0.005" gives 0.5, which truncates to 0. A null price counts as "0", and a non-numeric
        // price throws inside runCatching and also becomes 0.
        val payAmount = kotlin.runCatching {
            BigDecimal((productSkuInfo.salePrice ?: "0")).multiply(BigDecimal.valueOf(100)).toInt()
        }.getOrDefault(0)

        // Any amount of 0 or below skips the compliance check and goes straight to checkout.
        if (payAmount > 0) {
            TapComplianceHelper.checkPaymentEnable(activity, payAmount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DisposableSingleObserver<Boolean>() {
                    override fun onSuccess(t: Boolean) {
                        if (t) {
                            XDLogger.i("check payment enable: allowed")
                            showCheckoutDialog(activity, paymentParams, productSkuInfo, callback)
                        } else {
                            // unexpected error
                            XDLogger.i("unexpected result false, checkPaymentLimit failed")
                            // A false result gives code 63002, and an error from the check gives
                            // 63003. Both carry the same message, so only the code tells the
                            // caller which case happened.
                            callback.onError(
                                XDGError(
                                    63002,
                                    "Payment failed: price exceed"
                                )
                            )
                        }
                    }

                    override fun onError(e: Throwable) {
                        XDLogger.e("checkPaymentLimit failed: ${e.message}")
                        // tap 风控拦截
                        callback.onError(
                            XDGError(
                                63003,
                                "Payment failed: price exceed"
                            )
                        )
                    }
                })
        } else {
            // price is 0, skip the risk control
            showCheckoutDialog(activity, paymentParams, productSkuInfo, callback)
        }
    }

    private fun showCheckoutDialog(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        productSkuInfo: ProductSkuInfo,
        callback: PaymentResultCallback<XDGOrderInfo>
    ) {
        // The result order info is built before the dialog opens, so the success branch of the
        // callback hands back this same object.
        val orderInfo = buildResultOrderInfo(paymentParams)
        CheckoutDialog.newInstance(
            buildPayDetailsParams(paymentParams),
            productSkuInfo,
            buildLegacyCallback(activity, paymentParams, callback, orderInfo)
        ).show(activity.fragmentManager, "CheckoutDialog")
    }

    /**
     * Wires two paths onto one callback. onPaymentCallback reports to the caller: a null result
     * gives unknownError, code 60000 gives onSuccess with orderInfo, and any other code gives an
     * error carrying the result's own code and debugMessage. The inner callback handles side
     * effects instead. On 60000 it logs completion and the ad purchase, and for every code it then
     * shows the purchase result screen.
     */
    private fun buildLegacyCallback(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<XDGOrderInfo>,
        orderInfo: XDGOrderInfo
    ): LegacyPaymentCallback<Any> {
        return object : LegacyPaymentCallback<Any>() {
            override fun onPaymentCallback(result: LegacyPaymentResult?, data: Any?) {
                if (result == null) {
                    callback.onError(XDGError.unknownError())
                } else {
                    if (result.code == 60000) {
                        callback.onSuccess(orderInfo)
                    } else {
                        callback.onError(XDGError(result.code, result.debugMessage))
                    }
                }
            }
        }.apply {
            // The order info is attached before the callback goes to CheckoutDialog, so it is
            // already set when the dialog uses the callback.
            fillOrderInfo(buildLegacyOrderInfo(paymentParams))
            setInnerCallBack { result, data ->
                if (result.code == 60000) {
                    PaymentLogger.getInstance().paymentComplete()
                    logAdsPurchase(data)
                }
                TDSGlobalPaymentComponent.getInstance().showPurchaseResult(activity, result, data)
            }
        }
    }

    private fun buildPayDetailsParams(paymentParams: XDGPaymentParams): PayDetailsParams {
        return PayDetailsParams.newBuilder()
            .setGameOrderId(paymentParams.gameOrderId)
            .setProductId(paymentParams.productId)
            .setRoleId(paymentParams.roleId)
            .setServerId(paymentParams.serverId)
            .setExt(paymentParams.ext)
            .build()
    }

    private fun buildResultOrderInfo(paymentParams: XDGPaymentParams): XDGOrderInfo {
        return XDGOrderInfo(
            paymentParams.gameOrderId, paymentParams.productId,
            paymentParams.serverId, paymentParams.roleId, paymentParams.ext
        )
    }

    /**
     * Only the product, role, server, ext and game order fields come from the params; the other
     * arguments are fixed literals.
     */
    private fun buildLegacyOrderInfo(paymentParams: XDGPaymentParams): LegacyOrderInfo {
        return LegacyOrderInfo(
            "", paymentParams.productId, paymentParams.roleId, paymentParams.serverId,
            paymentParams.ext, 0, 0, paymentParams.gameOrderId, false
        )
    }

    /**
     * Only data of type ADPurchaseEventParamsBean is logged; anything else is ignored. A missing
     * quantity becomes 0, and revenue is converted with toInt.
     */
    private fun logAdsPurchase(data: Any?) {
        if (data is ADPurchaseEventParamsBean) {
            kotlin.runCatching {
                ADsSdkHelper.logPurchaseEvent(
                    ADsPurchaseBean(
                        "",
                        data.productName,
                        data.productID, data.quantity?.toInt() ?: 0,
                        data.paymentChannel,
                        data.currency,
                        true,
                        data.revenue.toInt()
                    )
                )
            }.onFailure {
                // Failures are caught and logged as a warning, so ad tracking errors never reach
                // the payment callback or stop the result screen.
                XDLogger.w("ADsSdkHelper logPurchaseEvent error: ${it.message}")
            }
        }
    }

    /**
     * Either flag alone is enough to route the payment to the web flow.
     */
    private fun isRunInSandboxOrCloud(): Boolean {
        return TapSDKWrapper.isRunInSandbox() || TapSDKWrapper.isRunInCloud()
    }

}
