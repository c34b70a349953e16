package com.xd.sdk.core.scheme

import android.app.Activity
import android.net.Uri
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.XDLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Scheme dispatcher singleton.
 *
 * Holds a list of [SchemeHandler] and dispatches intents when a deep link arrives.
 */
object SchemeDispatcher {

    /**
     * Common scheme host (for web dispatcher).
     * Can be used together with [getCommonScheme] to build a full common scheme.
     */
    const val COMMON_SCHEME_HOST = "xd.web.dispatcher"

    /**
     * Common deep link scheme.
     * Format: xd.game.${packageName}
     */
    fun getCommonScheme(): String {
        // For example, package "com.example.game" gives "xd.game.com.example.game".
        return "xd.game.${LifeUtil.getApp().packageName}"
    }

    private val TAG = "SchemeDispatcher"

    /**
     * Copy-on-write lets dispatch iterate a snapshot while handlers are registered or removed from
     * other threads, without ConcurrentModificationException.
     */
    private val handlers = CopyOnWriteArrayList<SchemeHandler>()

    fun registerHandler(handler: SchemeHandler) {
        // A handler already in the list (by equals) is ignored, so registering twice never makes
        // it run twice.
        if (!handlers.contains(handler)) {
            handlers.add(handler)
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("$TAG registerHandler: ${handler.javaClass.simpleName}")
            }
        }
    }

    /**
     * Unregister a scheme handler.
     */
    fun unregisterHandler(handler: SchemeHandler) {
        handlers.remove(handler)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("$TAG unregisterHandler: ${handler.javaClass.simpleName}")
        }
    }

    /**
     * Remove all registered handlers.
     */
    fun clearHandlers() {
        handlers.clear()
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("$TAG clearHandlers")
        }
    }

    fun dispatch(activity: Activity, uri: Uri): SchemeResult {
        // Handlers are tried in registration order and the first whose canHandle returns true
        // wins; later matches never see the URI.
        for (handler in handlers) {
            if (handler.canHandle(uri)) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("$TAG found handler: ${handler.javaClass.simpleName} for uri: $uri")
                }
                // A throwing handler becomes a HANDLER_EXCEPTION result instead of propagating to
                // the calling activity.
                return try {
                    handler.handle(activity, uri)
                } catch (e: Exception) {
                    XDLogger.e("$TAG handler error: ${e.message}")
                    SchemeResult.Error(
                        SchemeErrorCode.HANDLER_EXCEPTION,
                        "Handler exception: ${e.message}"
                    )
                }
            }
        }

        XDLogger.w("$TAG no handler found for uri: $uri")
        return SchemeResult.Error(
            SchemeErrorCode.NO_HANDLER_FOUND,
            "No handler found for uri: $uri"
        )
    }

    /**
     * Whether some handler can handle this URI.
     */
    fun canHandle(uri: Uri): Boolean {
        for (handler in handlers) {
            if (handler.canHandle(uri)) {
                return true
            }
        }
        return false
    }
}
