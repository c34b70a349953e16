package com.xd.sdk.account.base

import android.app.Activity
import android.app.Fragment
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.account.impl.GuestSignInImpl
import com.xd.sdk.account.impl.PhoneVerificationCodeSignInImpl
import com.xd.sdk.account.impl.TDSXDGAuthorizationComponent
import com.xd.sdk.account.ui.PhoneSignInWrapperFragment
import com.xd.sdk.account.ui.SignInFragment
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager

/**
 * Runs one authorization for a login type: it adds a headless SignInFragment (for PHONE the
 * PhoneSignInWrapperFragment, which shows the phone dialog) under SignInFragment.TAG, builds the
 * type's ISignInTask and starts it there. Third-party tasks come from the login module through
 * ISC "XDThirdLogin". A token of a bind authorization is saved before the listener hears of it.
 */
class AuthorizationTask {
    private val activity: Activity?
    private val parentFragment: Fragment?

    constructor(activity: Activity) {
        this.activity = activity
        this.parentFragment = null
    }

    constructor(fragment: Fragment) {
        this.activity = fragment.activity
        this.parentFragment = fragment
    }

    fun signIn(loginType: LoginEntryType, listener: AuthorizationSaveThirdTokenStub) {
        val fragmentManager = parentFragment?.childFragmentManager ?: activity?.fragmentManager
        if (fragmentManager == null || activity == null || activity.isFinishing) {
            listener.signInFailed(loginType, "sign in needs an attached activity")
            return
        }

        val signInFragment: SignInFragment =
            if (LoginEntryType.PHONE == loginType) PhoneSignInWrapperFragment.newInstance() else SignInFragment.newInstance()
        val callback = SavingStub(listener)
        val task: ISignInTask = try {
            when (loginType) {
                LoginEntryType.GUEST -> GuestSignInImpl(callback)
                LoginEntryType.PHONE -> PhoneVerificationCodeSignInImpl(signInFragment, callback)
                LoginEntryType.GOOGLE, LoginEntryType.FACEBOOK, LoginEntryType.LINE, LoginEntryType.TWITTER ->
                    IscServiceManager.getService("XDThirdLogin")
                        .getMethod("get${thirdLoginImplName(loginType)}Impl")
                        .call<ISignInTask>(signInFragment, callback)

                else -> throw UnsupportedOperationException("${loginType.getName()} is not supported to sign in here")
            }
        } catch (e: Exception) {
            XDLogger.e("create sign in task failed: $e")
            listener.signInFailed(loginType, e.message ?: "${loginType.getName()} sign in is not available")
            return
        }

        // The fragment of an earlier attempt is replaced, so one sign-in runs at a time.
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(SignInFragment.TAG)?.let { transaction.remove(it) }
        if (signInFragment is PhoneSignInWrapperFragment) {
            transaction.add(android.R.id.content, signInFragment, SignInFragment.TAG)
        } else {
            transaction.add(signInFragment, SignInFragment.TAG)
        }
        transaction.commitNowAllowingStateLoss()

        signInFragment.updateSignInTask(task)
        signInFragment.start()
    }

    private fun thirdLoginImplName(loginType: LoginEntryType): String = when (loginType) {
        LoginEntryType.GOOGLE -> "Google"
        LoginEntryType.FACEBOOK -> "Facebook"
        LoginEntryType.LINE -> "Line"
        else -> "Twitter"
    }

    /**
     * Passes every outcome on to the listener, saving the token first when the listener asks.
     */
    private class SavingStub(private val listener: AuthorizationSaveThirdTokenStub) :
        AuthorizationSaveThirdTokenStub(listener.isAuthorization4Bind()) {

        override fun signInStart() = listener.signInStart()

        override fun signInSuccess(loginType: LoginEntryType, signInToken: SignInToken?) {
            if (listener.isAuthorization4Bind() && signInToken != null) {
                TDSXDGAuthorizationComponent.INSTANCE.saveToken(loginType, signInToken)
            }
            listener.signInSuccess(loginType, signInToken)
        }

        override fun signInFailed(loginType: LoginEntryType, errorMsg: String?) =
            listener.signInFailed(loginType, errorMsg)

        override fun signInCancel(loginType: LoginEntryType) = listener.signInCancel(loginType)

        override fun onPhoneSignInResult(token: SignInToken?, user: XDGUser?, error: XDGError?) =
            listener.onPhoneSignInResult(token, user, error)

        override fun onPhoneBindStatusResult(bindResult: BindStatusBean?, xdgError: XDGError?) =
            listener.onPhoneBindStatusResult(bindResult, xdgError)
    }
}
