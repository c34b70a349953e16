package com.xd.sdk.account.v2.ui.otp

/**
 * An OTP flow: email or phone, each for login, bind or unbind.
 */
sealed interface OtpType
