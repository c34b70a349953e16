/*
 * Pay task for the CloudQuickPay channel. It checks the order string, registers a broadcast
 * receiver that forwards the result code to the caller's callback, and then launches
 * CloudQuickPayActivity, which sends that code back. The receiver is set up before startActivity
 * so that the code sent by the activity has a listener.
 */
package com.xd.sdk.payment.uppay

import android.app.Activity
import android.content.Intent

import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.payment.api.AbsPayTask
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.wallet.LegacyPaymentResult

class UnionPayTaskImpl : AbsPayTask() {
    override fun goRealPay(
        activity: Activity,
        orderInfoStr: String?,
        paymentCallback: LegacyPaymentCallback<Any?>?
    ) {
        // An empty order is reported straight to the callback with code 60001, and no activity is
        // started.
        if (orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60001,
                    "made a exception while start UnionPay, the orderInfoStr is null or empty"
                ),
                getPurchaseEventParametersBean()
            )
            return
        }

        SimpleLocalBroadcastManager
            .getBroadCastManager(CloudQuickPayActivity.RECEIVER_NAME)
            .apply {
                // The receiver is cleared and registered again on every call, so the code goes to
                // this call's paymentCallback.
                unRegisterReceiver()
                registerReceiver { i, _ ->
                    paymentCallback?.onPaymentCallbackReal(
                        LegacyPaymentResult(i, getDebugMessage(i)),
                        getPurchaseEventParametersBean()
                    )
                }
            }
        activity.startActivity(
            Intent(
                activity,
                CloudQuickPayActivity::class.java
            ).putExtra("extra_orderInfo", orderInfoStr)
        )
    }

    /**
     * Turns the broadcast code into message text: empty for 60000, a cancel message for 60010, and
     * a generic error text for any other code, such as 60001.
     */
    private fun getDebugMessage(action: Int): String = when (action) {
        60000 -> ""
        60010 -> "用户取消"
        else -> "未知错误"
    }

    override fun getPayChannelName(): String {
        return "CloudQuickPay"
    }

    override fun getPayChannelType(): Int {
        return 21
    }
}
