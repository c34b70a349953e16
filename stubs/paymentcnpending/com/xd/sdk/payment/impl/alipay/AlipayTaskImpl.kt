// Placeholder for com.xd.sdk.payment.impl.alipay.AlipayTaskImpl (src/main/java/...) while the Alipay SDK
// channel is left out of the build; it lets XDPaymentCore compile. It pays nothing: the payment
// answers 60030. Delete this folder and its pom.xml entry when CN payment (issue 11) comes into the build.
package com.xd.sdk.payment.impl.alipay

import android.app.Activity
import com.xd.sdk.payment.api.AbsPayTask
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.wallet.LegacyPaymentResult

class AlipayTaskImpl : AbsPayTask() {
    override fun getPayChannelName(): String = "Alipay"

    override fun getPayChannelType(): Int = 4

    override fun goRealPay(activity: Activity?, orderInfoStr: String?, paymentCallback: LegacyPaymentCallback<Any>?) {
        paymentCallback?.onPaymentCallbackReal(LegacyPaymentResult(60030, "Alipay is not in this build yet"), purchaseEventParametersBean)
    }
}
