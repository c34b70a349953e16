/*
 * At level BODY, logs the request and response lines together with their bodies; at NONE the
 * request passes straight through.
 */
package com.xd.sdk.common.net.interceptors

import com.xd.sdk.common.utils.XDLogger
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * 请求日志：BODY 级别输出请求与响应的行和内容
 */
class HttpLoggingInterceptor : Interceptor {
    enum class Level { NONE, BODY }

    private var level = Level.NONE

    fun setLevel(level: Level): HttpLoggingInterceptor = apply { this.level = level }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == Level.NONE) return chain.proceed(request)
        // Copies the request body into a buffer and reads it as UTF-8 text; a request without a
        // body logs an empty string.
        val requestBody = request.body?.let { body -> Buffer().also { body.writeTo(it) }.readUtf8() } ?: ""
        XDLogger.d(TAG, "--> ${request.method} ${request.url} $requestBody")
        val response = chain.proceed(request)
        // peekBody reads at most 64 KiB into a copy, so the response body stays readable for the
        // caller.
        XDLogger.d(TAG, "<-- ${response.code} ${request.url} ${response.peekBody(MAX_BODY).string()}")
        return response
    }

    private companion object {
        const val TAG = "XDHttp"
        const val MAX_BODY = 64 * 1024L
    }
}
