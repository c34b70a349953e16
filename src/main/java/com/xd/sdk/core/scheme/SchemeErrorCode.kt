/*
 * Holds the integer codes that SchemeDispatcher puts into SchemeResult.Error.
 */
package com.xd.sdk.core.scheme

/**
 * Scheme error codes.
 */
object SchemeErrorCode {

    const val NO_HANDLER_FOUND = 1002
    const val HANDLER_EXCEPTION = 1003
}
