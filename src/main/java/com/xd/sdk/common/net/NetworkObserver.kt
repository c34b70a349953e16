/*
 * Receives one network result and sorts it into successful data, HTTP failures and thrown errors,
 * then forwards each to the subclass callbacks onRequestSuccess or onRequestFailure. Every failure
 * path first becomes a NetworkError and goes through NetworkUtils.checkNetworkBlock, which is
 * given the failure callback to run.
 */
package com.xd.sdk.common.net

import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.XDLogger
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import retrofit2.Response

/**
 * 网络请求结果观察者
 * Unify the processing of http response / error / data block occlusion for the request results of
 * all subclass interfaces
 */
abstract class NetworkObserver<DATA : Any> : SingleObserver<DATA> {
    override fun onSubscribe(d: Disposable) {
    }

    /**
     * A retrofit Response with a non-2xx code counts as a failure even though the Single
     * succeeded. Any other value goes straight to onRequestSuccess.
     */
    override fun onSuccess(data: DATA) {
        when (data) {
            is Response<*> -> {
                // 2xx response code
                if (data.isSuccessful) {
                    onRequestSuccess(data)
                } else {
                    // http response error
                    val networkError = NetworkUtils.convertErrorBody2NetworkError(data)
                    NetworkUtils.checkNetworkBlock(networkError) {
                        onRequestFailure(networkError)
                    }
                }
            }
            else -> onRequestSuccess(data)
        }
    }

    override fun onError(e: Throwable) {
        if (EnvHelper.isLogDebuggable()) {
            e.printStackTrace()
        }
        // Errors that are already NetworkError are used as they are, and the return stops them
        // from being mapped a second time below.
        if (e is NetworkError) {
            NetworkUtils.checkNetworkBlock(e) {
                XDLogger.e("onNetResponse error: code=${e.bizCode}, msg=${e.detailMsg}")
                onRequestFailure(e)
            }
            return
        }
        val networkError = NetworkUtils.throwableMap2NetworkError(e)
        NetworkUtils.checkNetworkBlock(networkError) {
            XDLogger.e("onNetResponse error: code=${networkError.bizCode}, msg=${networkError.detailMsg}")
            onRequestFailure(networkError)
        }
    }

    abstract fun onRequestFailure(networkError: NetworkError)

    abstract fun onRequestSuccess(data: DATA)
}
