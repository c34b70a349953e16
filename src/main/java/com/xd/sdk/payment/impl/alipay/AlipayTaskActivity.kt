/*
 * Runs one Alipay payment inside a short-lived activity and reports its outcome as a broadcast.
 * onCreate reads the order string from the launching intent and calls PayTask.payV2 on an IO
 * thread, showing a loading indicator meanwhile. Back on the main thread, it turns the returned
 * map into a resultMap holding a status code and a message. Each branch, including a missing order
 * string or a failure while starting the task, sends a broadcast through the manager named
 * RECEIVER_NAME and then finishes the activity.
 */
package com.xd.sdk.payment.impl.alipay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.xd.sdk.common.base.AbstractSubscriber
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.CallbackStub
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class AlipayTaskActivity : Activity() {
  private var orderInfoStr: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    orderInfoStr = intent?.getStringExtra(EXTRA_ORDER_INFO)
    val resultMap = HashMap<String, String?>()
    // A null or empty order string skips Alipay entirely and takes the failure broadcast in the
    // else branch.
    if (!orderInfoStr.isNullOrEmpty()) {
      try {
        val task = PayTask(this)
        Observable.create<Map<String, String>> {
          try {
            val orderV2 = task.payV2(orderInfoStr, true)
            it.onNext(orderV2)
            it.onComplete()
          } catch (err: Throwable) {
            // Any throwable from payV2 is emitted as an XDGError with code 60001 carrying the
            // original message.
            it.onError(XDGError(60001, err.message))
          }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AbstractSubscriber(object :
                CallbackStub<Map<String, String>>() {
              override fun onStart() {
                super.onStart()
                showLoading()
              }

              // A non-null result is always sent as RESULT_ACTION_SUCCESS, even when Alipay
              // reports cancellation or failure. AlipayTaskImpl tells these cases apart by reading
              // resultStatusCode.
              override fun onCallback(result: Map<String, String>?, error: XDGError?) {
                LoadingManager.dismissLoading()
                result?.also {
                  if (EnvHelper.isLogDebuggable()) {
                    it.keys.forEach { key ->
                      XDLogger.d("Alipay result log: key->$key, value->${it[key]}")
                    }
                  }
                  try {
                    val resultStatusCode = it["resultStatus"]
                    // A missing resultStatus is stored as -1. msg prefers a non-empty memo, then
                    // result, then an empty string; for example, an empty memo with result abc
                    // gives msg abc.
                    resultMap["resultStatusCode"] = resultStatusCode ?: "-1" // -1代表可能发生异常
                    resultMap["msg"] = it["memo"]?.takeIf { memo -> memo.isNotEmpty() }
                        ?: it["result"] ?: ""
                  } catch (e: Exception) {
                    XDLogger.e("parse alipay result map error: ${e.message}")
                  }

                  SimpleLocalBroadcastManager.getBroadCastManager(
                      RECEIVER_NAME
                  )
                      .sendBroadcast(RESULT_ACTION_SUCCESS, resultMap)

                } ?: kotlin.run {
                  // With no result, the message is the only entry, built from the error or from
                  // unknown error, and the failure action is broadcast.
                  resultMap["msg"] = "alipay V2 catch an error: ${error?.message ?: "unknown error"}"
                  SimpleLocalBroadcastManager.getBroadCastManager(
                      RECEIVER_NAME
                  )
                      .sendBroadcast(RESULT_ACTION_FAILED, resultMap)
                }

                // The activity closes after whichever broadcast was sent.
                finish()
              }

            }))

      } catch (e: Throwable) {
        // Failures while building PayTask or subscribing are caught here and reported the same way
        // as a failed payment.
        val errMsg = "start Alipay catch an error: ${e.message}"
        XDLogger.e(errMsg)

        resultMap["resultStatus"] = "-1" // -1代表可能发生异常
        resultMap["msg"] = errMsg
        SimpleLocalBroadcastManager.getBroadCastManager(
            RECEIVER_NAME
        )
            .sendBroadcast(RESULT_ACTION_FAILED, resultMap)
        finish()
      }
    } else {
      resultMap["msg"] = "made a exception while start Alipay, the orderInfoStr is null"
      SimpleLocalBroadcastManager.getBroadCastManager(
          RECEIVER_NAME
      )
          .sendBroadcast(RESULT_ACTION_FAILED, resultMap)
      finish()
    }
  }

  companion object {
    const val RESULT_ACTION_FAILED = -1
    const val RESULT_ACTION_SUCCESS = 1
    /**
     * This is the intent key under which AlipayTaskImpl passes the order string.
     */
    const val EXTRA_ORDER_INFO = "extra_orderInfo"
    /**
     * This is the broadcast manager name shared with AlipayTaskImpl, which registers its receiver
     * under it before starting this activity.
     */
    const val RECEIVER_NAME = "alipay_receiver"

  }
}
