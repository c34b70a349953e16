/*
 * Bridges an RxJava Observer to a Callback, so each emitted value and any failure reach the same
 * onCallback.
 */
package com.xd.sdk.common.base

import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.callback.CallbackStub

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 把 Observable 的结果交给 [Callback]：onNext 带数据，onError 带 [XDGError]
 */
open class AbstractSubscriber<T : Any>(private val callback: Callback<T>) : Observer<T> {
    /**
     * Only a CallbackStub receives the start notice; a plain Callback hears nothing on subscribe.
     */
    override fun onSubscribe(d: Disposable) {
        (callback as? CallbackStub<T>)?.onStart()
    }

    override fun onNext(t: T) {
        callback.onCallback(t, null)
    }

    override fun onError(e: Throwable) {
        // Any other throwable is wrapped as an unknown error.
        callback.onCallback(null, e as? XDGError ?: XDGError.unknownError(e.message ?: e.toString()))
    }

    override fun onComplete() {
    }
}
