/*
 * Runs a browser-based checkout once the inherited validatePayment succeeds. The payment page
 * comes from the configured webPayUrl, or from the region's WEB_PAY endpoint when that is null or
 * empty. The page address, the web payment parameters and a redirect_uri are combined into one
 * URL, which is opened in a WebPaymentFragment. The fragment's completed, cancelled and error
 * callbacks each hide the loading indicator shown before it opened, log the outcome through
 * PaymentLogger and pass the result to the caller's callback.
 */
package com.xd.sdk.payment.impl

import android.app.Activity
import android.net.Uri
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.cct.CustomTabUtils
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.HttpUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.base.XDResult
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo
import com.xd.sdk.payment.ui.WebPaymentFragment

/**
 * Web payment route that uses validatePayment and generateWebPaymentParams from XDPlatformPayment.
 */
class ChromeCustomTabPaymentFeatures : XDPlatformPayment() {

    override fun payWithParams(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<in XDGOrderInfo>
    ) {
        //针对cct支付, 检查paymentParam参数
        validatePayment(activity, paymentParams).apply {
            // A Failure goes straight to the caller, and nothing else runs because only the
            // Success branch below continues.
            if (this is XDResult.Failure) {
                callback.onError(error)
            }
            if (this is XDResult.Success) {
                //进行支付链接解析
                runCatching {
                    //获取配置的支付链接
                    val webPayUrl = XDConfigManager.getInstance().xdConfig?.webPayUrl
                    //如果配置的支付链接为空, 则使用默认的支付链接
                    val uri = if (webPayUrl.isNullOrEmpty()) ApiEndpoint.WEB_PAY.getByRegionType() else webPayUrl
                    // Parsing is inside runCatching, so any exception becomes error 60001 carrying
                    // its message rather than escaping to the caller.
                    return@runCatching Uri.parse(uri)
                }.onFailure {
                    callback.onError(XDGError(60001, "parse webPayUrl error: ${it.message}"))
                }.onSuccess {uri->
                    //显示进度条
                    activity.showLoading()
                    //生成web支付的请求参数
                    val params = generateWebPaymentParams(activity, paymentParams)
                    //当前支付必须带上 redirect_uri
                    params["redirect_uri"] = CustomTabUtils.getCCTRedirectUrl()
                    //拼接支付链接和请求参数
                    val buildUri = HttpUtils.buildUri(uri, params)
                    // The full URL carries every payment parameter plus redirect_uri, so it is
                    // logged only when debug logging is enabled.
                    val payUrl = buildUri.toString()
                    if (EnvHelper.isLogDebuggable()) {
                        XDLogger.d("WebPayment url: $payUrl")
                    }
                    // Built from the caller's own identifiers before the fragment opens, so the
                    // success callback returns the same order details that were requested.
                    val info = XDGOrderInfo(
                        paymentParams.gameOrderId,
                        paymentParams.productId,
                        paymentParams.serverId,
                        paymentParams.roleId,
                        paymentParams.ext
                    )
                    //显示WebPaymentFragment
                    val fragment = WebPaymentFragment.newInstance(payUrl, object : WebPaymentFragment.WebPayCallback {
                        // Each of the three outcomes dismisses the loading indicator, since
                        // showLoading was called before the fragment was shown.
                        override fun payCompleted() {
                            LoadingManager.dismissLoading()//隐藏进度条
                            PaymentLogger.getInstance().paymentComplete() //上报支付成功
                            callback.onSuccess(info)
                        }

                        override fun payCancel() {
                            LoadingManager.dismissLoading() //隐藏进度条
                            PaymentLogger.getInstance().paymentFailed("-1", "user cancel")//上报支付失败和原因
                            // Cancellation uses code 60010, which is distinct from the 60001 used
                            // for errors, so callers can tell a user cancel from a failure.
                            callback.onError(XDGError(60010, "payment cancelled"))
                        }

                        override fun payError(errorMsg: String?) {
                            LoadingManager.dismissLoading()
                            PaymentLogger.getInstance().paymentFailed("-1", errorMsg)
                            // A null error message from the page becomes "unknown error".
                            val error = XDGError(60001, errorMsg ?: "unknown error")
                            callback.onError(error)
                        }
                    })
                    // Uses the framework Activity.fragmentManager rather than a support library
                    // manager.
                    fragment.show(activity.fragmentManager, "WebPaymentFragment")
                }

            }
        }
    }
}
