/*
 * Provides the shared behaviour for platform payment implementations. Product lookups go to the
 * payment API and are mapped into XDGProductInfo. Pending-purchase operations are rejected.
 * generateWebPaymentParams builds the signed parameter map for a web checkout. Product queries run
 * on an IO thread and report back on the main thread through the caller's PaymentResultCallback.
 * generateWebPaymentParams reads global config, language, WeChat presence and the TapSDK
 * environment each time it is called, so those must be ready before a subclass calls it.
 */
package com.xd.sdk.payment.impl

import android.app.Activity
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.convert2XDGError
import com.xd.sdk.common.net.rest.SignHelper
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.WeChatUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.IPaymentFeatures
import com.xd.sdk.payment.analytics.PaymentLogger
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGPendingPurchase
import com.xd.sdk.payment.entities.XDGProductInfo
import com.xd.sdk.payment.utils.PaymentApiManager
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class XDPlatformPayment : BasePayment(), IPaymentFeatures {
    override fun queryWithProductIds(
        productIds: List<String>,
        callback: PaymentResultCallback<in List<XDGProductInfo>>
    ) {
        // Any SKU field that comes back null becomes an empty string, so no product entry carries
        // a null id, price, name or description. The list keeps the size and order returned by the
        // API.
        PaymentApiManager.queryGameProductSkuInfoV2(productIds)
            .map { skuInfoList ->
                skuInfoList.map { skuInfo ->
                    XDGProductInfo(
                        skuInfo.productSkuCode ?: "",
                        skuInfo.displayPrice ?: "",
                        skuInfo.productSkuName ?: "",
                        skuInfo.desc ?: "",
                    )
                }

            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<List<XDGProductInfo>>() {

                override fun onRequestSuccess(data: List<XDGProductInfo>) {
                    callback.onSuccess(data)
                }

                // Network failures are converted to XDGError first, so the callback's error side
                // only ever receives XDGError.
                override fun onRequestFailure(networkError: NetworkError) {
                    callback.onError(networkError.convert2XDGError())
                }
            })
    }

    /**
     * This always fails with code 60030 without any network call, and handlePendingPurchase below
     * behaves the same way.
     */
    override fun queryPendingPurchases(callback: PaymentResultCallback<in List<XDGPendingPurchase>>) {
        XDLogger.w("NormalPay queryPendingTransactions is unsupported")
        callback.onError(
            XDGError(
                60030,
                "queryPendingTransactions is unsupported"
            )
        )
    }

    override fun handlePendingPurchase(
        activity: Activity,
        paymentParams: XDGPaymentParams,
        callback: PaymentResultCallback<Any>
    ) {
        XDLogger.w("handlePendingTransaction is unsupported")
        callback.onError(
            XDGError(
                60030,
                "handlePendingTransaction is unsupported"
            )
        )
    }

    protected fun generateWebPaymentParams(
        activity: Activity,
        paymentParams: XDGPaymentParams
    ): MutableMap<String, String> {
        // This holds a region pair only when the target country or region is non-empty. A null or
        // empty value leaves the map without a region key.
        val regionParam = EnvHelper.getTargetCountryOrRegion()
            .takeIf { !it.isNullOrEmpty() }
            ?.let { "region" to it }

        // The timestamp is in whole seconds, and the same string goes both into the hash and after
        // the comma. For example, 1234567 ms gives ts 1234 and a sign of the form md5,1234.
        val ts = (System.currentTimeMillis() / 1000).toString()
        val sign = StringBuilder().apply {
            // The hash input is productId, roleId, serverId, ts and clientId concatenated with no
            // separators. A null xdConfig or clientId is appended as the text null by Kotlin
            // string concatenation.
            append(SignHelper.md5(paymentParams.productId + paymentParams.roleId + paymentParams.serverId + ts + XDConfigManager.getInstance().xdConfig?.clientId))
            append(',') // ','为分隔符
            append(ts)
        }.toString()

        val extras = paymentParams.ext

        // wxApp is 1 only when WeChat is installed. env checks cloud before sandbox, so a run
        // reporting both is sent as cloud, and anything else is local. A null appId is sent as an
        // empty string.
        val parameters: MutableMap<String, String> = mutableMapOf(
            "orderId" to paymentParams.gameOrderId,
            "serverId" to paymentParams.serverId,
            "roleId" to paymentParams.roleId,
            "appId" to XDConfigManager.getInstance().xdConfig?.appId.orEmpty(),
            "lang" to Res.getLang(),
            "productSkuCode" to paymentParams.productId,
            "extras" to extras,
            "eventSessionId" to PaymentLogger.getInstance().getEvent_session_id(),
            "platform" to "Android",
            "sdkVer" to "7.3.3",
            "wxApp" to if (WeChatUtils.isWeChatAppInstalled(activity)) "1" else "0",
            "sign" to sign,
            "env" to (
                    if (TapSDKWrapper.isRunInCloud()) "cloud" else if (com.xd.sdk.taptap.wrapper.TapSDKWrapper.isRunInSandbox()) "sandbox" else "local")
        )
        // Region is added after the fixed keys, and the map is returned mutable, so callers can
        // still add entries.
        regionParam?.let { parameters[it.first] = it.second }
        return parameters
    }


}
