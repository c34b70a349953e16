/*
 * Wraps the Retrofit PaymentApi service for order creation, order status, refund list, product SKU
 * and Google third-party checks, returning RxJava streams for callers to subscribe to. The service
 * is created once, on first use, through Api.getInstance(). Order creation and the Google
 * third-party check also report their stages to PaymentLogger. After logging they pass the value
 * or error on unchanged.
 */
package com.xd.sdk.payment.utils

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.Api
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.data.dto.request.CheckGoogleThirdPartyParams
import com.xd.sdk.payment.data.dto.response.GoogleThirdPartyConfig
import com.xd.sdk.payment.entities.CheckPayResult
import com.xd.sdk.payment.entities.OrderStatusData
import com.xd.sdk.payment.entities.ProductSkuInfo
import com.xd.sdk.payment.entities.RefundDetailsWrapper
import com.xd.sdk.payment.entities.ScanQRCodeCheckPayParams
import com.xd.sdk.payment.service.PaymentApi

import io.reactivex.Observable
import io.reactivex.Single

import kotlin.jvm.JvmStatic

import retrofit2.Response

internal object PaymentApiManager {
    /**
     * SYNCHRONIZED mode makes concurrent first callers share one service instance.
     */
    private val _paymentApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Api.getInstance().getXDBizService(PaymentApi::class.java)
    }

    /**
     * 创建订单
     */
    @JvmStatic
    fun createOrder(params: ScanQRCodeCheckPayParams): Observable<Response<CheckPayResult>> {
        PaymentLogger.getInstance().createOrder()
        // Errors are logged and rethrown here. Because this handler comes before flatMap, a failed
        // request never reaches the success branch.
        return _paymentApi.createScanQRCodeOrder(params)
            .onErrorResumeNext { t: Throwable ->
                XDLogger.e("createInternalOrder error: $t")
                // XDGError supplies its own code; any other throwable is logged with code "-1" and
                // its message.
                if (t is XDGError) {
                    PaymentLogger.getInstance().orderCreateFailed(t.code.toString(), t.detailDebugMsg)
                } else {
                    PaymentLogger.getInstance().orderCreateFailed("-1", t.message)
                }

                Observable.error(t)
            }
            .flatMap { response ->
                if (response != null && response.isSuccessful && response.body() != null) {
                    // The trade number is stored for later log events, with an empty string if the
                    // body has none.
                    PaymentLogger.getInstance().setPaymentProcessTradeNo(response.body()?.tradeNo ?: "")
                    PaymentLogger.getInstance().orderCreateSuccess()
                } else {
                    PaymentLogger.getInstance()
                        .orderCreateFailed("-1", "error create internal order, checkPayResult is null")
                }
                Observable.just(response)
            }
    }

    /**
     * 查询订单状态
     */
    @JvmStatic
    fun queryOrderStatus(tradeNo: String): Observable<OrderStatusData> {
        // A missing config or appId is sent as an empty string instead of failing before the
        // request.
        return _paymentApi.queryScanQRCodeOrderStatus(XDConfigManager.getInstance().xdConfig?.appId ?: "", tradeNo)
    }

    /**
     * 查询退款订单列表
     */
    @JvmStatic
    fun queryRepayOrders(): Observable<RefundDetailsWrapper?> {
        val userId = GlobalUserStore.getCurrentXDUser()?.id
        // Without a logged-in user id, the call fails locally with XDGError 60003 and no request
        // is made.
        return if (userId.isNullOrEmpty()) {
            Observable.error(XDGError(60003, "please login first"))
        } else {
            _paymentApi.fetchRefundList(userId)
        }
    }

    @JvmStatic
    fun queryGameProductSkuInfoV2(productIds: List<String>?): Single<List<ProductSkuInfo>> {
        // Ids are sent as one comma-separated string, so ["a", "b"] becomes "a,b"; a null list
        // sends an empty string.
        return _paymentApi.queryGameProductSkuInfoV2(productIds?.joinToString(",") ?: "")
    }

    /**
     * 查询谷歌三方支付入口状态
     * @param params
     */
    @JvmStatic
    fun checkGoogleThirdPartyStatus(params: CheckGoogleThirdPartyParams): Single<GoogleThirdPartyConfig?> {
        PaymentLogger.getInstance().checkThird()
        return _paymentApi.checkGoogleThirdPartyStatus(params)
            .flatMap { config ->

                if (!config?.url.isNullOrEmpty()) {
                    PaymentLogger.getInstance().openWeb()
                } else {
                    PaymentLogger.getInstance().checkThirdFailed("url is null or empty.")
                }

                Single.just(config)
            }
            .onErrorResumeNext { t ->
                run {
                    PaymentLogger.getInstance().checkThirdFailed(t.message)
                    Single.error(t)
                }
            }
    }
}
