// Stand-in for the TapTap SDK v4 anti-addiction service (the maker's service, which can't be
// reached; it holds no age or play-time data): startup lets the user in and answers 500 (login
// success) to the registered callback; exit ends the session without an answer; a payment-limit
// check passes only while a user is started up. Answers come on the main thread.
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.xd.sdk.common.utils.XDLogger

object TapTapCompliance {
    private const val CODE_LOGIN_SUCCESS = 500
    private var callback: TapTapComplianceCallback? = null
    private var userId: String? = null

    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    fun startup(activity: Activity, userId: String) {
        this.userId = userId
        XDLogger.i("TapTapCompliance startup: $userId")
        TapTapSdk.runOnMain { callback?.onComplianceResult(CODE_LOGIN_SUCCESS, emptyMap()) }
    }

    fun exit() {
        userId = null
    }

    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        val user = userId
        TapTapSdk.runOnMain {
            if (user == null) callback.onFail(TapTapException("compliance is not started"))
            else callback.onSuccess(CheckPaymentResult(true, ""))
        }
    }
}
