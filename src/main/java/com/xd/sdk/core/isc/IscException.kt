/*
 * Exception built from either a message or a wrapped cause.
 */
package com.xd.sdk.core.isc

class IscException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
