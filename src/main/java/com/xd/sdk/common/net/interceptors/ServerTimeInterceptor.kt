/*
 * Forwards the request unchanged, then passes the response's Date header to ServerTimeManager as
 * epoch milliseconds, or 0 when the header is absent or unparsable.
 */
package com.xd.sdk.common.net.interceptors

import com.xd.sdk.common.utils.ServerTimeManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 服务器时间拦截器
 */
class ServerTimeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        ServerTimeManager.instance.updateServerTime(originalResponse.headers.getDate("date")?.time ?:0L)
        return originalResponse
    }
}
