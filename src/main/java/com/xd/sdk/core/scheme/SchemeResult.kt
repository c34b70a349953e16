/*
 * Handlers return either Success with optional data or Error carrying a code and message.
 */
package com.xd.sdk.core.scheme

/**
 * Scheme processing result.
 */
sealed interface SchemeResult {

    data class Success(val data: Map<String, Any>? = null) : SchemeResult

    data class Error(val code: Int, val message: String) : SchemeResult
}
