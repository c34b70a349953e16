/*
 * Runs one login attempt, from the chosen entry type to a stored user and a result for
 * loginCallback. loginByType sends email, and phone outside the CN region, to an OTP task. TapTap,
 * Steam and Apple go to an AuthFragment, and the union token it returns is exchanged through
 * unionLogin. Both paths then fetch the user info on an io thread and observe on the main thread.
 * Success flows through handleLoginSuccessResult, the payment refund check and onLoginSuccess;
 * errors flow through handleLoginErrorResult and onLoginFailed, and both paths dismiss the loading
 * dialog that fetchUser shows.
 */
package com.xd.sdk.account.v2.model

import android.app.Activity
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.entity.RefreshToken
import com.xd.sdk.account.impl.TDSXDGAuthorizationComponent
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.utils.ErrorHandler
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.account.utils.TapComplianceHelper
import com.xd.sdk.account.utils.UserManager
import com.xd.sdk.account.v2.base.OtpTask
import com.xd.sdk.account.v2.domain.LoginTaskFactory
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.domain.otp.OtpLoginImpl
import com.xd.sdk.account.v2.ui.AuthFragment
import com.xd.sdk.account.v2.ui.otp.EmailOtpType
import com.xd.sdk.account.v2.ui.otp.PhoneOtpType
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDAccessToken
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.convert2XDGError
import com.xd.sdk.common.tracker.ads.ADsSdkHelper
import com.xd.sdk.common.utils.AgreementManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.EventTrackerManager
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper
import com.xd.sdk.core.isc.IscException
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * loginCallback may be null; in that case outcomes are only logged and stored, and the side
 * effects of success or failure still run.
 */
internal class LoginModel(
    private val loginCallback: Callback<XDGUser>? = null
) {

    /**
     * Order of branches matters: PHONE in the CN region fails the first condition and is not
     * listed in the second, so it lands in else and reports 62001.
     */
    fun loginByType(activity: Activity?, loginType: LoginEntryType) {
        when {
            // 手机号 OTP 登录仅限非国内区域
            loginType == LoginEntryType.EMAIL
                    || (loginType == LoginEntryType.PHONE && !XDConfigManager.getInstance().isRegionTypeCN) -> {
                processOtpLogin(activity, loginType)
            }

            loginType == LoginEntryType.TAP_TAP || loginType == LoginEntryType.STEAM
                    || loginType == LoginEntryType.APPLE -> {
                processAuthLogin(activity, loginType)
            }

            else -> {
                XDLogger.w("unsupported LoginType: ${loginType.name}")
                onLoginFailed(
                    activity,
                    XDGError(62001, "unsupported LoginType: ${loginType.name}")
                )
            }
        }
    }

    private fun processAuthLogin(activity: Activity?, loginType: LoginEntryType) {
        // runCatching turns a factory exception, for example a type it cannot build, into a 60001
        // failure instead of a crash.
        val result = runCatching {
            LoginTaskFactory.createAuthTask(loginType)
        }
        result.onSuccess { task ->
            activity?.fragmentManager?.beginTransaction()?.apply {
                add(
                    AuthFragment.newInstance(
                        task,
                        object : AuthFragment.AuthCallback {
                            override fun onAuthSuccess(unionToken: UnionToken) {
                                XDLogger.i("${loginType.name} Login Success")
                                LoginLogger.getInstance().login2AuthorizeSuccess()
                                // The third-party authorization only yields a union token; the XD
                                // login and the user fetch still happen in unionLogin.
                                unionLogin(activity, unionToken)
                            }

                            override fun onAuthError(exception: LoginException) {
                                XDLogger.i("${loginType.name} Login Failed: ${exception.message}")
                                LoginLogger.getInstance().login2AuthorizeFailed(exception.message)
                                onLoginFailed(
                                    activity,
                                    XDGError(60001, exception.message)
                                )
                            }
                        }
                    ),
                    "AuthFragment"
                )
                // Commits synchronously, so the fragment is attached before login2Authorize is
                // logged, and it does not throw if the activity state was already saved.
                commitNowAllowingStateLoss()
                LoginLogger.getInstance().login2Authorize()
            }
        }.onFailure {
            onLoginFailed(activity, XDGError(60001, it.message))
        }

    }

    private fun processOtpLogin(activity: Activity?, loginType: LoginEntryType) {
        // OTP needs a real activity to show its UI; with null it returns at once.
        activity ?: return
        val task = getOtpLoginTask(loginType)
        // The XDAccessToken that process emits is not read here. flatMap only makes the user fetch
        // wait for the OTP task, and an OTP error skips the fetch and reaches onRequestFailure.
        task.process(activity)
            .flatMap {
                fetchUser(activity)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDGUser>() {
                override fun onRequestSuccess(data: XDGUser) {
                    handleLoginSuccessResult(activity, data)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleLoginErrorResult(activity, networkError)
                }
            })
    }

    /**
     * Only EMAIL and PHONE can reach this from loginByType, so the throwing branch guards direct
     * misuse.
     */
    private fun getOtpLoginTask(loginType: LoginEntryType): OtpTask<XDAccessToken> {
        return when (loginType) {
            LoginEntryType.EMAIL -> OtpLoginImpl(EmailOtpType.Login)
            LoginEntryType.PHONE -> OtpLoginImpl(PhoneOtpType.Login)
            else -> throw IllegalArgumentException("unsupported login type: ${loginType.name}")
        }
    }

    private fun unionLogin(activity: Activity?, unionToken: UnionToken) {
        // Both this step and fetchUser call showLoading on subscribe; the only dismissals are in
        // onLoginSuccess and handleLoginErrorResult.
        AccountApiManager.unionLogin(unionToken)
            .doOnSubscribe { showLoading(activity) }
            .flatMap {
                fetchUser(activity)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<XDGUser>() {
                override fun onRequestSuccess(data: XDGUser) {
                    handleLoginSuccessResult(activity, data)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleLoginErrorResult(activity, networkError)
                }
            })
    }

    /**
     * Shared by the OTP path, the union path and the retries after the 40311 and 40312 dialogs. It
     * shows loading but never dismisses it, so every caller must end in a handler that does.
     */
    private fun fetchUser(activity: Activity?): Single<XDGUser> {
        return AccountApiManager.getUserInfo()
            .doOnSubscribe { showLoading(activity) }
    }

    /**
     * Fire-and-forget refresh after login; its result never affects loginCallback.
     */
    private fun refreshTokenInBackground() {
        AccountApiManager.refreshToken()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<RefreshToken>() {
                override fun onRequestSuccess(data: RefreshToken) {
                    XDLogger.i("refreshToken success")
                    // The token is kept only when it is non-null and isUpdated is true. The
                    // current user's copy is then replaced and saved again, so the stored token
                    // and the stored user agree.
                    data.token?.takeIf {
                        data.isUpdated
                    }?.let {
                        GlobalUserStore.saveAccessToken(it)
                        GlobalUserStore.currentXDUser?.apply {
                            accessToken = it
                            GlobalUserStore.saveXDUser(this)
                        }
                    }
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    XDLogger.e("refreshToken failed: ${networkError.message}")
                }
            })
    }

    /**
     * The payment module is reached by name through IscServiceManager. The refund callback's
     * Boolean and error are ignored, so login always continues to onLoginSuccess once it answers.
     * An IscException, such as the service being absent, also continues directly.
     */
    private fun checkRefundStatusBeforeLoginSuccess(activity: Activity?, xdgUser: XDGUser) {
        try {
            val service = IscServiceManager.getService("XDPayment")
            service.getMethod("checkRefundStatusWithUI").call(activity, object : Callback<Boolean> {
                override fun onCallback(t: Boolean?, xdgError: XDGError?) {
                    onLoginSuccess(activity, xdgUser)
                }
            })
        } catch (ex: IscException) {
            XDLogger.e("checkRefundStatusBeforeLoginSuccess failed: ${ex.message}")
            onLoginSuccess(activity, xdgUser)
        }
    }

    /**
     * Skipped in the CN region; elsewhere an IscException from the payment module is logged and
     * login goes on.
     */
    private fun checkIncompleteTransaction4Upload() {
        if (XDConfigManager.getInstance().isRegionTypeCN) {
            return
        }

        try {
            val service = IscServiceManager.getService("XDPayment")
            service.getMethod("checkIncompleteTransaction4Upload").call<Any?>()
            XDLogger.i("checkIncompleteTransaction4Upload call success")
        } catch (ex: IscException) {
            XDLogger.e("checkIncompleteTransaction4Upload call failed: ${ex.message}")
        }
    }

    private fun handleLoginSuccessResult(activity: Activity?, resultUser: XDGUser) {
        // Fills in the token currently held by GlobalUserStore before the user is saved.
        resultUser.accessToken = GlobalUserStore.currentAccessToken
        // tempLoginType is mapped back to an entry type. If the lookup throws or gives DEFAULT,
        // the fetched loginType fields are left as they are.
        val result = kotlin.runCatching {
            LoginEntriesHelper.getLoginEntryTypeByName(CloudLogHelper.tempLoginType)
        }

        result.onSuccess {
            if (it != LoginEntryType.DEFAULT) {
                resultUser.loginType = it.type
                resultUser.loginTypeEntryName = it.getName()
            }
        }

        // Saved before the refund and compliance checks, so the user is already stored when
        // compliance later fails and logs out.
        GlobalUserStore.saveXDUser(resultUser)
        checkRefundStatusBeforeLoginSuccess(activity, resultUser)
    }

    private fun handleLoginErrorResult(activity: Activity?, networkError: NetworkError) {
        // Dismissed first, so the loading view is gone before any dialog or callback below.
        LoadingManager.dismissLoading()
        when (networkError.bizCode) {
            // For these account errors, cancelling keeps the user on the current page with no
            // callback, and the other action reports failure.
            40021, 40901, 40902 -> {
                ErrorHandler.handleAccountError(
                    activity,
                    networkError,
                    {
                        //取消后停留在当前页
                    },
                    {
                        onLoginFailed(activity, networkError.convert2XDGError())
                    }
                )
            }

            // The positive action retries only fetchUser, not the login, and feeds the result back
            // into these handlers, so a repeated error shows the dialog again.
            40311 -> {
                // 注销账号冷静期错误
                ErrorHandler.handleCancellationCoolingOffPeriodError(
                    activity = activity,
                    networkError = networkError,
                    negativeFunc = {
                        onLoginFailed(activity, networkError.convert2XDGError())
                    },
                    positiveFunc = {
                        fetchUser(activity)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : NetworkObserver<XDGUser>() {
                                override fun onRequestSuccess(data: XDGUser) {
                                    handleLoginSuccessResult(activity, data)
                                }

                                override fun onRequestFailure(networkError: NetworkError) {
                                    handleLoginErrorResult(activity, networkError)
                                }
                            })
                    }
                )
            }

            // Same retry shape as 40311, but the dialog is driven by errorDataMap rather than the
            // whole NetworkError.
            40312 -> {
                // 未实名认证错误
                ErrorHandler.handleUnrealNameError(
                    activity = activity,
                    errorInfo = networkError.errorDataMap,
                    negativeFunc = {
                        onLoginFailed(activity, networkError.convert2XDGError())
                    },
                    positiveFunc = {
                        fetchUser(activity)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : NetworkObserver<XDGUser>() {
                                override fun onRequestSuccess(data: XDGUser) {
                                    handleLoginSuccessResult(activity, data)
                                }

                                override fun onRequestFailure(networkError: NetworkError) {
                                    handleLoginErrorResult(activity, networkError)
                                }
                            })
                    }
                )
            }

            else -> {
                // Any other bizCode with HTTP 401 becomes 62002, for example bizCode 0 with
                // httpCode 401 gives XD_TOKEN_EXPIRED, which onLoginFailed treats as a forced
                // logout.
                if (401 == networkError.httpCode) {
                    onLoginFailed(activity, XDGError(62002, "XD_TOKEN_EXPIRED"))
                } else {
                    onLoginFailed(activity, networkError.convert2XDGError())
                }
            }
        }
    }

    private fun onLoginSuccess(activity: Activity?, resultUser: XDGUser) {
        // Side jobs run before compliance, but only a successful compliance startup marks the user
        // logged in and hands the user to loginCallback.
        LoadingManager.dismissLoading()
        checkIncompleteTransaction4Upload()
        LoginLogger.getInstance().loginSuccess()
        ADsSdkHelper.logRegisterLoginEventWithUniqueID(
            resultUser.id,
            resultUser.loginTypeEntryName
        )
        // The agreement upload needs an id, so it is skipped when id is null, while compliance
        // then gets an empty string.
        resultUser.id?.let {
            AgreementManager.getInstance().uploadAgreementConfirm(it)
        }
        ADsSdkHelper.checkNeedReportEvents()
        refreshTokenInBackground()
        TapComplianceHelper.startup(activity, resultUser.id ?: "") { result ->
            result.onSuccess {
                EventTrackerManager.setUserId(resultUser.id)
                UserManager.getInstance().setUserLogin(true)
                loginCallback?.onCallback(resultUser, null)
            }.onFailure {
                // On compliance failure the saved user and the authorization token are cleared, so
                // a later launch does not find this login, and the callback gets 60001.
                GlobalUserStore.logout()
                TDSXDGAuthorizationComponent.INSTANCE.clearToken()
                loginCallback?.onCallback(
                    null,
                    XDGError(60001, "check compliance status failed: ${it.message}")
                )
            }
        }
    }

    private fun onLoginFailed(activity: Activity?, xdgError: XDGError) {
        // These three codes force a logout through UserManager before logging and the callback;
        // any other code is reported without logging out.
        when (xdgError.code) {
            40311, 40312, 62002 -> {
                //注销冷静期、未实名、Token过期等情况，直接强制登出
                UserManager.logout(activity, xdgError.message)
            }
        }
        // The detailed debug message is logged when it is non-empty, and the plain message
        // otherwise.
        LoginLogger.getInstance()
            .loginFailed(xdgError.detailDebugMsg.takeIf { it.isNotEmpty() } ?: xdgError.message)
        loginCallback?.onCallback(null, xdgError)
    }
}
