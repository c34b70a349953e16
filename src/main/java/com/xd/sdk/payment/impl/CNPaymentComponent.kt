/*
 * Runs the mainland QR-code checkout. It builds an order request from the game's payment details,
 * the SKU price and the chosen channel, then creates the order on the server. On success it opens
 * a scan-to-pay dialog and hands the callback to it. Most failures go back through the same
 * LegacyPaymentCallback with code 60001. The two pay-limit codes first show a dialog worded by the
 * server, and its action reports the failure. The object holds no mutable state of its own, but it
 * writes to the callback's order info, the local cache and the Alipay environment flag.
 */
package com.xd.sdk.payment.impl

import android.app.Activity

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.LocalCacheManager
import com.xd.sdk.common.utils.runWithActivity
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.widget.XDCommonDialog
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.PayDetailsParams
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.entities.CheckPayResult
import com.xd.sdk.payment.entities.PayChannelTypeBean
import com.xd.sdk.payment.entities.ProductSkuInfo
import com.xd.sdk.payment.entities.RefundDetailsWrapper
import com.xd.sdk.payment.entities.ScanQRCodeCheckPayParams
import com.xd.sdk.payment.entities.ScanQRCodePayInfo
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean
import com.xd.sdk.payment.ui.checkout.qr.DialogCNScanQRCodePay
import com.xd.sdk.payment.utils.AlipayApiHelper
import com.xd.sdk.payment.utils.PaymentApiManager
import com.xd.sdk.payment.wallet.LegacyPaymentResult

import io.reactivex.Observable

import java.math.BigDecimal

import kotlin.jvm.JvmStatic

import retrofit2.Response

object CNPaymentComponent {

    /**
     * Every order this object creates is priced in this currency, whatever currency the SKU
     * carries.
     */
    private const val CN_CURRENCY = "CNY"

    /**
     * 开始扫码支付流程
     */
    @JvmStatic
    fun startScanQRCodePaymentProcess(
        activity: Activity, payDetailsParams: PayDetailsParams?, productSkuInfo: ProductSkuInfo?,
        payChannelTypeBean: PayChannelTypeBean, purchaseEventParametersBean: XDGPurchaseEventParametersBean,
        paymentCallback: LegacyPaymentCallback<Any?>?
    ) {
        val checkPayRequest = PaymentApiManager.createOrder(generateCheckPayParam(payDetailsParams, productSkuInfo, payChannelTypeBean))
        checkPayRequest.runWithActivity(activity, object : OnNetReqResultListener<Response<CheckPayResult>> {
            override fun onSuccess(result: Response<CheckPayResult>) {
                // Success needs both an HTTP 2xx status and a non-empty payUrl. A non-empty payUrl
                // implies a non-null body, so the `!!` on the next line cannot throw here.
                if (result.isSuccessful && !result.body()?.payUrl.isNullOrEmpty()){
                    val checkPayResult = result.body()!!

                    // Stores the server trade number on the callback's order info, so that whoever
                    // later reads that info sees this order.
                    paymentCallback?.originOrderInfo?.orderId = checkPayResult.tradeNo
                    // 支付宝（扫码渠道的 channelType 是 13，按渠道名判断）
                    if (payChannelTypeBean.channelName == "Alipay") {
                        // The environment flag is set only for Alipay, and is true only
                        // when paymentEnvCode is 1.
                        AlipayApiHelper.setEnv(checkPayResult.paymentEnvCode == 1)
                    }

                    // Remembers the channel name as the user's selected pay type.
                    LocalCacheManager.saveUserSelectedPayType(payChannelTypeBean.channelName)

                    // Uses the server's Date header as the current time, so local clock skew does
                    // not affect it. If the header is missing it falls back to 0.
                    val responseHeaderDateTimeMillis = result.headers().getDate("date")?.time ?: 0L
                    XDLogger.d("responseHeaderDateTimeMillis: $responseHeaderDateTimeMillis")

                    val scanQRCodePayInfo = ScanQRCodePayInfo(
                        payType = payChannelTypeBean.channelName, payUrl = checkPayResult.payUrl,
                        tradeNo = checkPayResult.tradeNo, pollingTime = checkPayResult.pollingTime,
                        nowTime = responseHeaderDateTimeMillis, timeExpire = checkPayResult.timeExpire,
                        amount = BigDecimal(productSkuInfo?.salePrice ?: "0").toDouble()
                    )
                    // After this point the dialog owns the callback, and this method reports
                    // nothing more on success.
                    DialogCNScanQRCodePay.newInstance(scanQRCodePayInfo,
                        purchaseEventParametersBean, paymentCallback)
                        .show(activity.fragmentManager, "DialogCNScanQRCodePay")
                }else {
                    // Reached when the status is not 2xx or payUrl is null or empty. The caller
                    // receives 60001.
                    PaymentLogger.getInstance().orderCreateFailed("-1", "error create internal order, payUrl is null or empty")
                    XDLogger.e("startScanQRCodePaymentProcess error: error create internal order, payUrl is null or empty")
                    paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60001,
                        "error create internal order, payUrl is null or empty"), null)
                }
            }

            /**
             * 42902 / 40023：支付限额，弹窗提示服务端返回的标题与内容
             */
            override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                if (42902 == xdgError.code || 40023 == xdgError.code) {
                    // The title defaults to empty, and the content falls back to the error message
                    // when the server sends no content.
                    val title = (xdgError.errorDataMap?.get("title") as? String) ?: ""
                    val content = (xdgError.errorDataMap?.get("content") as? String) ?: xdgError.message
                    showAntiAddictionPayLimitDialog(activity, title, content, xdgError.message, paymentCallback)
                }else {
                    // Every other failure passes detailDebugMsg through as the result message.
                    val errorMsg = xdgError.detailDebugMsg
                    paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60001, errorMsg), null)
                    XDLogger.e("startScanQRCodePaymentProcess error: $httpErrCode, $errorMsg")
                }
            }
        }, true)
    }

    /**
     * 查询退款列表
     */
    @JvmStatic
    fun queryRefundList(): Observable<RefundDetailsWrapper> {
        // Each refund row gets a display price of currency, then ¥, then the amount; for example
        // "CNY" and "6" give "CNY¥6". The rows are changed in place and returned. The rebuilt
        // wrapper always has an empty map for its second argument.
        return PaymentApiManager.queryRepayOrders().flatMap { refundDetailsWrapper ->
            // 构建货币展示符号
            val refundDetailsList = refundDetailsWrapper.refundDetailsList.map { refundDetails ->
                refundDetails.price = "${refundDetails.currency}¥${refundDetails.refundAmount}"
                refundDetails
            }
            Observable.just(
                RefundDetailsWrapper(
                    refundDetailsList,
                    emptyMap()
                )
            )
        }
    }

    /**
     * Nullable game details go through as nulls. orderType is 0 and refundTradeNo is empty for
     * every request.
     */
    private fun generateCheckPayParam(payDetailsParams: PayDetailsParams?, productSkuInfo: ProductSkuInfo?, payChannelTypeBean: PayChannelTypeBean): ScanQRCodeCheckPayParams {
        return ScanQRCodeCheckPayParams(
            appRoleId = payDetailsParams?.roleId, appServerId = payDetailsParams?.serverId,
            channelType = payChannelTypeBean.channelType, currency = CN_CURRENCY, orderType = 0,
            outTradeNo = payDetailsParams?.gameOrderId,
            paymentType = payChannelTypeBean.paymentType,
            productId = payDetailsParams?.productId,
            remark = payDetailsParams?.ext,
            userId = GlobalUserStore.getCurrentXDUser()!!.id,
            refundTradeNo = "",
            eventSessionId = PaymentLogger.getInstance().event_session_id,
            price = productSkuInfo?.salePrice,
            priceAmountMicros = BigDecimal(productSkuInfo?.salePrice ?: "0").multiply(
                BigDecimal.valueOf(1000000)
            ).toString(),
            subChannelCode = payChannelTypeBean.subChannelCode
        )
    }

    /**
     * The dialog shows only a confirm button. Its trailing lambda sends the failure with errorMsg
     * and then returns false.
     */
    private fun showAntiAddictionPayLimitDialog(activity: Activity, title: String, content: String, errorMsg: String?,
                                                paymentCallback: LegacyPaymentCallback<Any?>?) {
        try {
            val commonDialog = XDCommonDialog.newInstance(
                title, content, true, "", "确定", null, null) {
                    paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60001, errorMsg), null)
                    false
                }
            commonDialog.show(activity.fragmentManager, "XDCommonDialog")
        }catch (e: Exception) {
            XDLogger.w("showAntiAddictionPayLimitDialog error: ${e.message}")
            paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60001, "showAntiAddictionPayLimitDialog error: ${e.message}"), null)
        }
    }

}
