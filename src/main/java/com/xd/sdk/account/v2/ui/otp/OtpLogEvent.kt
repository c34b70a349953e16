/*
 * Log events for the OTP page: page view, button clicks with a numeric type, captcha view and
 * success per scene, and the final auth outcome.
 */
package com.xd.sdk.account.v2.ui.otp

sealed interface OtpLogEvent {
    object PageView : OtpLogEvent
    data class ButtonClick(val buttonType: ButtonType) : OtpLogEvent
    /**
     * Each button maps to a fixed integer type, from 5 for SendCode to 8 for PrivacyPolicy.
     */
    sealed class ButtonType(val type: Int) {
        object SendCode : ButtonType(5)
        object LogIn : ButtonType(6)
        object UserAgreement : ButtonType(7)
        object PrivacyPolicy : ButtonType(8)
    }

    data class CaptchaPageView(
        val scene: String
    ) : OtpLogEvent

    data class CaptchaSuccess(
        val scene: String
    ) : OtpLogEvent

    object AuthSuccess : OtpLogEvent
    object AuthCancel : OtpLogEvent
}
