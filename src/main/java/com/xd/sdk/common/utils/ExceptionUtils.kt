/*
 * Logs RxJava errors as warnings instead of rethrowing them.
 */
package com.xd.sdk.common.utils

import io.reactivex.exceptions.UndeliverableException

/**
 * RxJava 全局异常处理：无法投递的异常只记录，不让进程崩溃
 */
object ExceptionUtils {
    @JvmStatic
    fun handleRxException(throwable: Throwable) {
        // Unwraps an UndeliverableException to the error it carries; a wrapper without a cause is
        // logged as itself.
        val cause = if (throwable is UndeliverableException) throwable.cause ?: throwable else throwable
        XDLogger.w("Rx undeliverable exception: $cause")
    }
}
