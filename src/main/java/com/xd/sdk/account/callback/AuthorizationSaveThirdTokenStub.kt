package com.xd.sdk.account.callback

import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.XDLogger

/**
 * AuthorizationCallback with empty defaults. shouldSaveToken is set by the bind paths: the
 * authorization then keeps the third-party token (TDSXDGAuthorizationComponent.saveToken), and the
 * phone task opens its bind flow instead of login (isAuthorization4Bind).
 */
abstract class AuthorizationSaveThirdTokenStub @JvmOverloads constructor(
    private val shouldSaveToken: Boolean = false
) : AuthorizationCallback {

    fun isAuthorization4Bind(): Boolean = shouldSaveToken

    override fun signInSuccess(loginType: LoginEntryType, signInToken: SignInToken?) {
        XDLogger.i("signInSuccess: ${loginType.getName()}")
    }

    override fun signInFailed(loginType: LoginEntryType, errorMsg: String?) {
        XDLogger.w("signInFailed: ${loginType.getName()}, $errorMsg")
    }

    override fun signInCancel(loginType: LoginEntryType) {
        XDLogger.i("signInCancel: ${loginType.getName()}")
    }

    override fun onPhoneSignInResult(token: SignInToken?, user: XDGUser?, error: XDGError?) {
    }

    override fun onPhoneBindStatusResult(bindResult: BindStatusBean?, xdgError: XDGError?) {
    }
}
