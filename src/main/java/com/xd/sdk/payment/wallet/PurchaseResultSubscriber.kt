/*
 * Passes an RxJava stream of purchase updates on to an SDK callback. Each result goes through with
 * a null error. A stream error becomes a null result with code 60001 and the throwable's message.
 * Completion sends nothing.
 */
package com.xd.sdk.payment.wallet

import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.payment.entities.PurchaseUpdateResult
import io.reactivex.observers.DisposableObserver

class PurchaseResultSubscriber(private val mCallback: Callback<PurchaseUpdateResult>) :
    DisposableObserver<PurchaseUpdateResult>() {
    override fun onComplete() {}
    override fun onError(th: Throwable) {
        if (EnvHelper.isLogDebuggable()) {
            th.printStackTrace()
        }
        XDLogger.e("onPurchaseResult error: ${th.message}")
        mCallback.onCallback(null, XDGError(60001, th.message))
    }

    override fun onNext(result: PurchaseUpdateResult) {
        mCallback.onCallback(result, null)
    }
}
