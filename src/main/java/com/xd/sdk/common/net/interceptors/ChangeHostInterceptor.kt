/*
 * Sends requests aimed at a dynamic host to the base URL HostManager currently polls, and reports
 * each outcome back to HostManager. Requests to other hosts pass through untouched.
 */
package com.xd.sdk.common.net.interceptors

import com.xd.sdk.common.net.HostManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 业务域名轮询：请求发往当前优先级最高的域名；失败时降低其权重，成功时恢复
 */
class ChangeHostInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val hostManager = HostManager.instance
        if (!hostManager.isContainsDynamicHostUrl(request.url.host)) {
            return chain.proceed(request)
        }
        val base = hostManager.getPollBaseUrl().toHttpUrl()
        // Only scheme, host and port are swapped; the path, query and headers of the original
        // request are kept.
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        val response = try {
            chain.proceed(request.newBuilder().url(url).build())
        } catch (e: IOException) {
            hostManager.reduceHostWeight()
            throw e
        }
        // A status of 500 or above counts as a host failure, like an IOException does. Anything
        // lower, 404 included, calls resetHostWeight.
        if (response.code >= 500) hostManager.reduceHostWeight() else hostManager.resetHostWeight()
        return response
    }
}
