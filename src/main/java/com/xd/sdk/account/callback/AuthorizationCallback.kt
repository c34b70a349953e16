package com.xd.sdk.account.callback

import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType

/**
 * Outcome of one authorization: a third-party token, a failure or a cancel. Phone sign-in ends
 * with the user already resolved, and a phone bind or unbind with its bind status.
 */
interface AuthorizationCallback {
    fun signInStart()

    fun signInSuccess(loginType: LoginEntryType, signInToken: SignInToken?)

    fun signInFailed(loginType: LoginEntryType, errorMsg: String?)

    fun signInCancel(loginType: LoginEntryType)

    fun onPhoneSignInResult(token: SignInToken?, user: XDGUser?, error: XDGError?)

    fun onPhoneBindStatusResult(bindResult: BindStatusBean?, xdgError: XDGError?)
}
