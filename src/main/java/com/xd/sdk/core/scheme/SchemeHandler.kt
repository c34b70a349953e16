package com.xd.sdk.core.scheme

import android.app.Activity
import android.net.Uri

/**
 * Scheme handler interface.
 *
 * To support deep links, implement this interface in the appropriate module
 * and register it via [SchemeDispatcher.registerHandler].
 *
 * Example:
 * ```kotlin
 * // Register a handler
 * SchemeDispatcher.registerHandler(XHandler())
 *
 * // Implement the handler logic
 * class XHandler : SchemeHandler {
 *     override fun canHandle(uri: Uri): Boolean {
 *         return uri.scheme == "xd" && uri.host == "handle"
 *     }
 *
 *     override fun handle(activity: Activity, uri: Uri): SchemeResult {
 *         // handle deep link
 *         return SchemeResult.Success(mapOf("action" to "handled"))
 *     }
 * }
 * ```
 */
interface SchemeHandler {

    /**
     * Called by both SchemeDispatcher.dispatch and SchemeDispatcher.canHandle, so it may run more
     * than once per URI.
     */
    fun canHandle(uri: Uri): Boolean

    /**
     * Called only after canHandle returned true. A thrown exception is turned into a
     * HANDLER_EXCEPTION result by the dispatcher.
     */
    fun handle(activity: Activity, uri: Uri): SchemeResult
}
