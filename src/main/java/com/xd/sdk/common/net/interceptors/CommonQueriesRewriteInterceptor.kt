/*
 * Rewrites every outgoing OkHttp request before passing it on. CommonParameterManager rebuilds the
 * URL using the server-calibrated timestamp from ServerTimeManager, and an Accept-Language header
 * is added from Res.lang. When a current access token exists, an Authorization header is signed
 * with that same timestamp. The signature covers the rewritten URL's path, host and port, so the
 * URL has to be rebuilt before signing.
 */
package com.xd.sdk.common.net.interceptors

import android.util.Log
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.CommonParameterManager
import com.xd.sdk.common.net.rest.SignHelper
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ServerTimeManager
import com.xd.sdk.common.utils.XDLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 统一 query 参数重写拦截器
 */
class CommonQueriesRewriteInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 获取矫正后的时间戳
        val timestamp = ServerTimeManager.instance.getCalibrationTime()
        val newUrl = CommonParameterManager.getInstance()
                .buildNewRequestUrl(request, timestamp)

        // 在构建完新的请求之后，增加语言设置
        val newRequestBuilder = request.newBuilder()
                .url(newUrl)
                .build()
                .newBuilder()
                .addHeader("Accept-Language", Res.lang)
        // An IllegalArgumentException thrown while reading the token or signing is only logged.
        // The request still proceeds, just without an Authorization header.
        try {
            val xdToken = GlobalUserStore.getCurrentAccessToken()
            if (xdToken != null) {
                Log.d("HttpEventListener", newUrl.host + "," + newUrl.port)
                val token = SignHelper.createToken(
                        request.method,
                        CommonParameterManager.requestPath(newUrl),
                        newUrl.host,
                        newUrl.port,
                        xdToken.kid, xdToken.macKey,timestamp)
                newRequestBuilder
                        .addHeader("Authorization", token)

            }
        } catch (e: IllegalArgumentException) {
            XDLogger.e(e.message)
        }
        val newRequest = newRequestBuilder.build()
        val response = chain.proceed(newRequest)
        return response
    }
}
