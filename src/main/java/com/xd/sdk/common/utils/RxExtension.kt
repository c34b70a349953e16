/*
 * Extension helpers that subscribe an Observable on the IO scheduler and deliver results on the
 * main thread through a NetRespObserver wrapping the listener, optionally adding the loading
 * transformer, plus emitters that send to a SingleEmitter only while it is not disposed.
 */
package com.xd.sdk.common.utils

import android.app.Activity
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.callback.OnNetReqResultListener
import io.reactivex.Observable
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * @description 自定义的扩展方法
 */

/**
 *  自动 加载框 和 取消 需要传入 Activity
 */
fun <T : Any> Observable<T>.runWithActivity(
    activity: Activity,
    result: OnNetReqResultListener<T>,
    autoLoadingEnable: Boolean? = false
) {
    // A null autoLoadingEnable counts as false, so only an explicit true adds the loading
    // transformer.
    if (autoLoadingEnable == true) {
        subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(RxLoadingTransformer.newAutoLoadingTransformer<T>(activity))
            .subscribe(NetRespObserver<T>(result))
    } else {
        subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver<T>(result))
    }
}


/**
 *  仅在未被 dispose 时发送结果
 */
fun <T : Any> SingleEmitter<T>.safeOnSuccess(result: T) {
    if (!isDisposed) onSuccess(result)
}

fun <T> SingleEmitter<T>.safeOnError(throwable: Throwable) {
    if (!isDisposed) onError(throwable)
}
