/*
 * Lets a single request override the client's connect, read and write timeouts through a header,
 * which is stripped before the request is sent.
 */
package com.xd.sdk.common.net.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * 单个请求的超时：请求头 Dynamic-Timeout（秒）存在时覆盖连接、读、写超时，该头不发出
 */
class DynamicTimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A missing or non-integer value, such as "2.5", sends the request unchanged, header
        // included. A value of "15" sets all three timeouts to 15 seconds.
        val seconds = request.header(HEADER)?.toIntOrNull() ?: return chain.proceed(request)
        return chain.withConnectTimeout(seconds, TimeUnit.SECONDS)
            .withReadTimeout(seconds, TimeUnit.SECONDS)
            .withWriteTimeout(seconds, TimeUnit.SECONDS)
            .proceed(request.newBuilder().removeHeader(HEADER).build())
    }

    companion object {
        const val HEADER = "Dynamic-Timeout"
    }
}
