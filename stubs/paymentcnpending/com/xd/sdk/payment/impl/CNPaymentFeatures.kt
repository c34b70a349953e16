// Placeholder for com.xd.sdk.payment.impl.CNPaymentFeatures (src/main/java/...) while CN payment is
// left out of the build; it lets PaymentFeatureFactory compile. In the CN region a payment answers
// 60030; the product query is the server's, as on the Normal package. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.impl

import android.app.Activity
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.payment.api.XDGPaymentParams
import com.xd.sdk.payment.callback.PaymentResultCallback
import com.xd.sdk.payment.entities.XDGOrderInfo

class CNPaymentFeatures : XDPlatformPayment() {
    override fun payWithParams(activity: Activity, paymentParams: XDGPaymentParams, callback: PaymentResultCallback<XDGOrderInfo>) {
        callback.onError(XDGError(60030, "CN payment is not in this build yet"))
    }
}
