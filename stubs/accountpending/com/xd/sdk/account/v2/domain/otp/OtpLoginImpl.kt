// Placeholder for com.xd.sdk.account.v2.domain.otp.OtpLoginImpl (src/main/java/...), whose
// email/phone OTP dialog (issue 8) is still left out of the build; it lets LoginModel and
// BindModel compile. It shows no dialog: the Single fails with a ThirdPartyAuthException (OTP not
// in this build), which the models report as a failed login or bind. Delete this folder and its
// pom.xml entry when the account screens come into the build.
package com.xd.sdk.account.v2.domain.otp

import android.app.Activity
import com.xd.sdk.account.v2.base.OtpTask
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.ui.otp.OtpType
import io.reactivex.Single

class OtpLoginImpl<T : Any>(private val otpType: OtpType) : OtpTask<T> {
    override fun process(activity: Activity): Single<T> =
        Single.error(LoginException.ThirdPartyAuthException("$otpType: OTP login is not in this build yet"))
}
