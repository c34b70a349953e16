/*
 * Implements the Alipay channel of the pay-task flow. goRealPay registers a receiver on the shared
 * broadcast manager, then launches AlipayTaskActivity with the order string. The activity's
 * broadcast is translated into a LegacyPaymentResult code and passed, together with
 * purchaseEventParametersBean, to the caller's callback, which may be null, in which case nothing
 * is reported.
 */
package com.xd.sdk.payment.impl.alipay

import android.app.Activity
import android.content.Intent
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.api.AbsPayTask
import com.xd.sdk.payment.callback.LegacyPaymentCallback
import com.xd.sdk.payment.wallet.LegacyPaymentResult

class AlipayTaskImpl : AbsPayTask() {
  override fun getPayChannelName(): String {
    return "Alipay"
  }

  override fun getPayChannelType(): Int {
    return 4
  }

  public override fun goRealPay(
    activity: Activity,
    orderInfoStr: String?,
    paymentCallback: LegacyPaymentCallback<Any?>?
  ) {
    SimpleLocalBroadcastManager.getBroadCastManager(AlipayTaskActivity.RECEIVER_NAME).apply {
      // This is called before registerReceiver, so each payment starts from an unregistered
      // manager.
      unRegisterReceiver()
      registerReceiver { actionId, result ->
        @Suppress("UNCHECKED_CAST")
        (result as Map<String, String>)
        // A missing msg key yields null here. The empty-string fallback applies only if the lookup
        // itself throws.
        val msg = try {
          result["msg"]
        } catch (e: Exception) {
          XDLogger.e(e.message)
          ""
        }

        if (actionId == AlipayTaskActivity.RESULT_ACTION_SUCCESS) {
          val resultStatus = try {
            result["resultStatusCode"]
          } catch (e: Exception) {
            XDLogger.e(e.message)
            "-1" // -1代表可能发生异常
          }

          // Status 9000 maps to 60000 with no message, 6002 to 60040 and 6001 to 60010. Any other
          // value, including the -1 fallback or null, maps to 60001 with the activity's msg.
          when (resultStatus) {
            "9000" -> paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60000,
                    null
                ),
                purchaseEventParametersBean
            )
            "6002" -> paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60040,
                    "网络错误"
                ),
                purchaseEventParametersBean
            )
            "6001" -> paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60010,
                    "用户取消"
                ),
                purchaseEventParametersBean
            )
            else -> paymentCallback?.onPaymentCallbackReal(
                LegacyPaymentResult(
                    60001,
                    msg
                ),
                purchaseEventParametersBean
            )
          }
        } else {
          // A failure broadcast always becomes 60001, carrying the message built by
          // AlipayTaskActivity.
          paymentCallback?.onPaymentCallbackReal(
              LegacyPaymentResult(
                  60001,
                  msg
              ),
              purchaseEventParametersBean
          )
        }
      }
    }

    // The activity starts only after the receiver is registered, so the receiver is already in
    // place when the activity broadcasts.
    activity.startActivity(Intent(activity, AlipayTaskActivity::class.java).apply {
      putExtra(AlipayTaskActivity.EXTRA_ORDER_INFO, orderInfoStr)
    })
  }
}
