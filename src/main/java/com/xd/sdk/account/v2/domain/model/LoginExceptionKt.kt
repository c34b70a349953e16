/*
 * Passes LoginExceptions through and wraps anything else, using its message, else its cause's
 * text, else a fixed fallback.
 */
@file:JvmName("LoginExceptionKt")

package com.xd.sdk.account.v2.domain.model

internal fun Throwable.toLoginException() =
    if (this is LoginException) this
    else LoginException.UnknownException(message ?: cause?.toString() ?: "unknown error")
