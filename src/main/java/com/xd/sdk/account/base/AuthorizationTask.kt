package com.xd.sdk.account.base

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.account.impl.GuestSignInImpl
import com.xd.sdk.account.impl.PhoneVerificationCodeSignInImpl
import com.xd.sdk.account.impl.TDSXDGAuthorizationComponent
import com.xd.sdk.account.ui.PhoneSignInWrapperFragment
import com.xd.sdk.account.ui.SignInFragment
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.v2.domain.LoginTaskFactory
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.domain.otp.OtpLoginImpl
import com.xd.sdk.account.v2.ui.AuthFragment
import com.xd.sdk.account.v2.ui.otp.EmailOtpType
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.convert2XDGError
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs one authorization for a login type: it adds a headless SignInFragment (for PHONE the
 * PhoneSignInWrapperFragment, which shows the phone dialog) under SignInFragment.TAG, builds the
 * type's ISignInTask and starts it there. Third-party tasks come from the login module through
 * ISC "XDThirdLogin"; TapTap, Apple and Steam run their v2 auth task in an AuthFragment, and Email
 * opens the email code dialog. A token of a bind authorization is saved before the listener hears of it.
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
        when (loginType) {
            LoginEntryType.TAP_TAP, LoginEntryType.APPLE, LoginEntryType.STEAM ->
                return authorize(fragmentManager, loginType, SavingStub(listener))
            LoginEntryType.EMAIL -> return signInByEmail(activity, SavingStub(listener))
            else -> {}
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

    /**
     * Runs the type's auth task in an AuthFragment, as the v2 login does. Its union token goes on as
     * the SignInToken of that type, with the fields the union login takes (token, secret, code).
     */
    private fun authorize(fragmentManager: FragmentManager, loginType: LoginEntryType, callback: SavingStub) {
        callback.signInStart()
        fragmentManager.beginTransaction().add(
            AuthFragment.newInstance(LoginTaskFactory.createAuthTask(loginType), object : AuthFragment.AuthCallback {
                override fun onAuthSuccess(unionToken: UnionToken) = callback.signInSuccess(
                    loginType, GsonUtils.json2Obj(GsonUtils.obj2Json(unionToken), SignInToken::class.java))

                override fun onAuthError(exception: LoginException) =
                    if (exception is LoginException.CancelException) callback.signInCancel(loginType)
                    else callback.signInFailed(loginType, exception.message)
            }), AuthFragment.TAG
        ).commitNowAllowingStateLoss()
    }

    /**
     * Opens the email code dialog, as XDAccountCore's email login does; the user it signs in, or
     * the error, goes on as a phone sign-in's result.
     */
    private fun signInByEmail(activity: Activity, callback: SavingStub) {
        val token = SignInToken(LoginEntryType.EMAIL.type, null, null)
        OtpLoginImpl<XDAccessToken>(EmailOtpType.Login).process(activity)
            .flatMap { AccountApiManager.getUserInfo() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDGUser>() {
                override fun onRequestSuccess(data: XDGUser) = callback.onPhoneSignInResult(token, data, null)

                override fun onRequestFailure(networkError: NetworkError) =
                    callback.onPhoneSignInResult(token, null, networkError.convert2XDGError())
            })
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
