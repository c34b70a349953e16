/*
 * Pays through a web page shown inside an SDK dialog. After validation it takes the pay URL from
 * XDConfig, or from the regional WEB_PAY endpoint when none is configured. It then appends
 * generated payment params and opens CNWebPayDialogFragment. The fragment's WebPayCallback reports
 * completion, cancellation or failure. Each of those branches dismisses the loading indicator
 * shown before the dialog, logs to PaymentLogger, and then notifies the caller.
 */
package com.xd.sdk.payment.impl

import android.app.Activity
import android.net.Uri

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.HttpUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.ui.CNWebPayDialogFragment

/**
 * Launches web payments within the sdk
 */
class CNWebPaymentFeatures: XDPlatformPayment() {
    override fun payWithParams(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<XDGOrderInfo>
    ) {
        // A Failure is reported here, and the safe cast below skips the payment.
        val validateResult = validatePayment(activity, paymentParams)
        if (validateResult is XDResult.Failure) {
            callback.onError(validateResult.error)
        }
        (validateResult as? XDResult.Success<*>)?.let {
            it.data as Boolean
            // Any exception while reading the config or parsing the URL is reported as 60001. It
            // also leaves webPayUrl null, so no dialog is shown.
            val webPayUrl = kotlin.runCatching {
                // fall back to the default endpoint when no url is configured
                val url = XDConfigManager.getInstance().xdConfig?.webPayUrl
                if (url.isNullOrEmpty()){
                    Uri.parse(ApiEndpoint.WEB_PAY.getByRegionType())
                } else {
                    Uri.parse(url)
                }
            }.onFailure {
                callback.onError(XDGError(60001, "parse webPayUrl error: ${it.message}"))
            }.getOrNull()
            webPayUrl?.let {
                PaymentLogger.getInstance().paymentStart(paymentParams.productId, 1)
                showLoading(activity)
                // Merges the base URL with params from generateWebPaymentParams. The full URL is
                // printed only when debug logging is enabled.
                val payUrl = HttpUtils.buildUri(webPayUrl, generateWebPaymentParams(activity, paymentParams))
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("WebPayment url: $payUrl")
                }

                // Built from the caller's params and returned unchanged to onSuccess when the page
                // reports completion.
                val orderInfo = XDGOrderInfo(
                    paymentParams.gameOrderId, paymentParams.productId,
                    paymentParams.serverId, paymentParams.roleId, paymentParams.ext
                )
                val payFragment = CNWebPayDialogFragment.newInstance(
                    Res.getStringValue(activity, "tds_payment_center"),
                    payUrl.toString()
                )
                payFragment.setWebPayCallback(object : CNWebPayDialogFragment.WebPayCallback {
                    override fun payCompleted() {
                        LoadingManager.dismissLoading()
                        PaymentLogger.getInstance().paymentComplete()
                        callback.onSuccess(orderInfo)
                    }

                    override fun payCancel() {
                        LoadingManager.dismissLoading()
                        // A cancel is logged with code "-1", and the caller receives 60010.
                        PaymentLogger.getInstance().paymentFailed("-1", "user cancel")
                        callback.onError(
                            XDGError(
                                60010,
                                "payment cancelled"
                            )
                        )
                    }

                    override fun payFailed(code: Int, msg: String?) {
                        LoadingManager.dismissLoading()
                        // The page's failure code goes only to the logger. The caller always
                        // receives 60001, with the page's message or "unknown error" when that
                        // message is null.
                        PaymentLogger.getInstance().paymentFailed(code.toString(), msg)
                        callback.onError(XDGError(60001, msg ?: "unknown error"))
                    }
                })
                payFragment.show(activity.fragmentManager, "CNWebPayDialogFragment")
            }
        }
    }
}
