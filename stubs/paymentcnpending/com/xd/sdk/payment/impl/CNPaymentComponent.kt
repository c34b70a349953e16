// Placeholder for com.xd.sdk.payment.impl.CNPaymentComponent (src/main/java/...) while CN payment
// (QR-code pay, CN repay list) is left out of the build; it lets XDPaymentCore and the repay
// presenter compile. It pays nothing: a QR-code payment answers 60030 and the CN repay list fails
// with 60030. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.impl

import android.app.Activity
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.payment.api.PayDetailsParams
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.entities.PayChannelTypeBean
import com.xd.sdk.payment.entities.ProductSkuInfo
import com.xd.sdk.payment.entities.RefundDetailsWrapper
import com.xd.sdk.payment.entities.XDGPurchaseEventParametersBean
import com.xd.sdk.payment.wallet.LegacyPaymentResult
import io.reactivex.Observable

object CNPaymentComponent {
    @JvmStatic
    fun startScanQRCodePaymentProcess(
        activity: Activity, payDetailsParams: PayDetailsParams?, productSkuInfo: ProductSkuInfo?,
        payChannelTypeBean: PayChannelTypeBean, purchaseEventParametersBean: XDGPurchaseEventParametersBean,
        paymentCallback: LegacyPaymentCallback<Any?>?
    ) {
        paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60030, "CN payment is not in this build yet"), null)
    }

    @JvmStatic
    fun queryRefundList(): Observable<RefundDetailsWrapper> =
        Observable.error(XDGError(60030, "CN payment is not in this build yet"))
}
