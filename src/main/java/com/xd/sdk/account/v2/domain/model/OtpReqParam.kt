/*
 * Sealed marker for request parameters, holding the type strings that the phone and email
 * parameter classes default to.
 */
package com.xd.sdk.account.v2.domain.model

sealed interface OtpReqParam {
    companion object {
        const val TYPE_PHONE = "SMS"
        const val TYPE_EMAIL = "EMAIL"
    }
}
