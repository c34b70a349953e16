/*
 * Runs one UnionPay payment in a short-lived activity and reports the outcome as an integer code
 * through a named local broadcast. It reads the order JSON from the launching intent, takes its
 * "tn" field and passes it to UPPayAssistEx.startPay. The answer arrives in onActivityResult,
 * where "pay_result" is mapped to 60000, 60010 or 60001. Every report goes through sendResult,
 * which also finishes the activity, so a receiver must already be registered under RECEIVER_NAME.
 */
package com.xd.sdk.payment.uppay

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.unionpay.UPPayAssistEx
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDLogger

import org.json.JSONObject

internal class CloudQuickPayActivity : Activity() {
    /**
     * Read lazily on first access from onCreate, not while the activity is being constructed.
     */
    private val orderInfoStr: String? by lazy {
        intent?.getStringExtra("extra_orderInfo")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val orderInfoStr = orderInfoStr
        if (orderInfoStr.isNullOrEmpty()) {
            sendResult(60001)
            finish()
            return
        }

        // A malformed JSON string makes this a failure, and then no payment is started and no
        // result is sent.
        val tn = kotlin.runCatching {
            JSONObject(orderInfoStr).optString("tn")
        }
        if (tn.isSuccess) {
            UPPayAssistEx.startPay(this, null, null, tn.getOrThrow(), "00")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val str = data?.extras?.getString("pay_result")
        XDLogger.i("CloudQuickPay result: $str")

        if ("success" == str) {
            sendResult(60000)
        } else if ("cancel" == str) {
            sendResult(60010)
        } else {
            sendResult(60001)
        }
    }

    private fun sendResult(action: Int, extraMap: Map<String, Any> = emptyMap()) {
        SimpleLocalBroadcastManager.getBroadCastManager(RECEIVER_NAME).sendBroadcast(action, extraMap)
        finish()
    }

    companion object {
        /**
         * UnionPayTaskImpl registers its receiver under this same name before it launches the
         * activity.
         */
        internal const val RECEIVER_NAME = "cloud_quick_pay_receiver"
    }
}
