/*
 * Requests and outcomes of the OTP screen. Two requests send a code, with an optional sig, for
 * normal use or unbinding. The other three carry a login or binding token, or unbinding data.
 */
package com.xd.sdk.account.v2.ui.otp

import com.xd.sdk.account.bean.UnbindTypeBean
import com.xd.sdk.account.v2.domain.model.OtpReqParam
import com.xd.sdk.account.v2.domain.model.UnionToken

sealed interface OtpAction {
    data class SendCode(val otpReqParam: OtpReqParam, val sig: String? = null) : OtpAction
    data class SendCode4Unbind(val otpReqParam: OtpReqParam, val sig: String? = null) : OtpAction
    data class LogIn(val unionToken: UnionToken) : OtpAction
    data class Bind(val unionToken: UnionToken) : OtpAction
    data class Unbind(val unbindTypeBean: UnbindTypeBean) : OtpAction
}
