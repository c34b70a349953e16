/*
 * Times each OkHttp call and logs its duration in debuggable builds. Every failure is logged
 * whatever the build.
 */
package com.xd.sdk.common.net.interceptors

import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDLogger
import okhttp3.Call
import okhttp3.EventListener
import java.io.IOException

/**
 * 记录每次调用的耗时与失败
 */
class HttpEventListener private constructor() : EventListener() {
    /**
     * Keeping this per instance works because FACTORY creates a new listener for every call.
     */
    private var startNanos = 0L

    override fun callStart(call: Call) {
        startNanos = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        if (EnvHelper.isLogDebuggable()) {
            // Nanoseconds become whole milliseconds by integer division, so 1,999,999 ns prints as
            // 1 ms.
            XDLogger.d(TAG, "${call.request().url} took ${(System.nanoTime() - startNanos) / 1_000_000} ms")
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        XDLogger.w(TAG, "${call.request().url} failed: ${ioe.message}")
    }

    companion object {
        private const val TAG = "HttpEventListener"

        @JvmField
        val FACTORY: EventListener.Factory = EventListener.Factory { HttpEventListener() }
    }
}
