/*
 * Sealed hierarchy of login failures that callers can match exhaustively with when.
 */
package com.xd.sdk.account.v2.domain.model

sealed class LoginException(message: String) : Exception(message) {

    class CancelException : LoginException("Login canceled")

    class ThirdPartyAuthException(originExceptionMessage: String) : LoginException(originExceptionMessage)

    /**
     * Prefixes the wrapped message, while ThirdPartyAuthException passes its message through
     * unchanged.
     */
    class UnknownException(originExceptionMessage: String) : LoginException("An unknown error occurred: $originExceptionMessage")

}
