/*
 * Email OTP flows. Only Unbinding carries the account it applies to.
 */
package com.xd.sdk.account.v2.ui.otp

sealed interface EmailOtpType : OtpType {
    object Binding : EmailOtpType
    object Login : EmailOtpType
    data class Unbinding(val account: String) : EmailOtpType
}
