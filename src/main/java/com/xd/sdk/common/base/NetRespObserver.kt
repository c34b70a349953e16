/*
 * Turns Rx results of network requests into calls on an optional OnNetReqResultListener. A plain
 * value or a successful retrofit Response goes to onSuccess. An unsuccessful Response or an error
 * becomes a numeric code plus an XDGError and goes to onFailure. With no listener, results are
 * dropped.
 */
package com.xd.sdk.common.base

import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.XDLogger

import io.reactivex.observers.DisposableObserver

import java.io.IOException

import retrofit2.HttpException
import retrofit2.Response

internal class NetRespObserver<T : Any>(private val listener: OnNetReqResultListener<T>? = null) :
    DisposableObserver<T>() {
    override fun onComplete() {
        // do nothing special
    }

    override fun onNext(t: T) {
        // A Response whose status is outside 200..299 still arrives through onNext, so its error
        // body is parsed here and reported with the HTTP status code.
        if (t is Response<*>) {
            if (t.isSuccessful) {
                listener?.onSuccess(t)
            } else {
                NetworkUtils.parseResponseErrorBody(t) { error ->
                    listener?.onFailure(t.code(), error)
                }
            }
        } else {
            listener?.onSuccess(t)
        }
    }

    override fun onError(th: Throwable) {
        if (EnvHelper.isLogDebuggable()) {
            th.printStackTrace()
        }
        XDLogger.e("onNetResponse error: $th")

        // Failure codes: an HTTP error uses its status, an XDGError gets 1028 and is passed on as
        // is, an IO failure gets 1029, and anything else gets 1028. The last two wrap the message
        // in XDGError 60040.
        when (th) {
            is HttpException -> {
                NetworkUtils.parseResponseErrorBody(th.response()) { error ->
                    listener?.onFailure(th.code(), error)
                }
            }
            // 已转换的业务错误（如 401 转成的 62002）
            is XDGError -> {
                listener?.onFailure(1028, th)
            }
            // 网络IO错误
            is IOException -> {
                listener?.onFailure(
                    1029,
                    XDGError(60040, th.message)
                )
            }

            // 未知错误
            else -> {
                listener?.onFailure(
                    1028,
                    XDGError(60040, th.message)
                )
            }
        }
    }
}
