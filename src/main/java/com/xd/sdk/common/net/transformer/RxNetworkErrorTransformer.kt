/*
 * Maps any upstream error through NetworkUtils.throwableMap2NetworkError and lets the subclass
 * react in handleNetworkError. It then re-emits the NetworkError, so downstream subscribers never
 * see the original throwable; successful values pass through untouched.
 */
package com.xd.sdk.common.net.transformer

import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.utils.NetworkUtils
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/**
 * 将错误统一转换为 NetworkError，并交由子类处理
 */
abstract class RxNetworkErrorTransformer<T> : SingleTransformer<T, T> {

    override fun apply(upstream: Single<T>): SingleSource<T> {
        return upstream.onErrorResumeNext { originThrowable ->
            val networkError = NetworkUtils.throwableMap2NetworkError(originThrowable)
            handleNetworkError(networkError)
            return@onErrorResumeNext Single.error(networkError)
        }
    }

    /**
     * 子类统一处理网络错误
     */
    abstract fun handleNetworkError(networkError: NetworkError)
}
