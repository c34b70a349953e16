/*
 * Drives account binding for the signed-in user and reports outcomes through the optional
 * XDGBindResultCallback. bindByType first checks the bind type, the network and the login state.
 * It then routes email, and phone outside the CN region, to an OTP dialog flow, and routes TapTap,
 * Steam and Apple to an AuthFragment whose token is sent to the union-bind API. Both paths end in
 * handleBindResultSuccess or handleBindResultFailed, which update the cached user's bound accounts
 * or map the error to an XDGError code. Results are observed on the Android main thread.
 */
package com.xd.sdk.account.v2.model

import android.app.Activity
import android.content.Context
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.account.v2.base.OtpTask
import com.xd.sdk.account.v2.domain.LoginTaskFactory
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.domain.otp.OtpLoginImpl
import com.xd.sdk.account.v2.ui.AuthFragment
import com.xd.sdk.account.v2.ui.otp.EmailOtpType
import com.xd.sdk.account.v2.ui.otp.PhoneOtpType
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.callback.XDGBindResultCallback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.convert2XDGError
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class BindModel(private val callback: XDGBindResultCallback? = null) {

    /**
     * Any early return from validation has already reported its error through the callback. PHONE
     * in a CN region matches neither the OTP branch nor the auth branch, so it fails with 62001 as
     * an unsupported type.
     */
    fun bindByType(activity: Activity?, bindType: LoginEntryType){
        if (!validateBindType(bindType) || !validateStatus(activity)) {
            return
        }
        if (bindType == LoginEntryType.EMAIL || (bindType == LoginEntryType.PHONE && !XDConfigManager.getInstance().isRegionTypeCN())) {
            processOtpBind(activity,bindType)
        } else if (bindType == LoginEntryType.TAP_TAP || bindType == LoginEntryType.STEAM || bindType == LoginEntryType.APPLE) {
            processAuthBind(activity,bindType)
        } else {
            val msg = "Unsupported bind type: ${bindType.getName()}"
            XDLogger.w(msg)
            onBindFailed(
                XDGError(
                    62001,
                    msg
                )
            )
        }
    }

    /**
     * DEFAULT and GUEST are rejected with 62001 before any network or login check; every other
     * type passes here and is filtered later by bindByType's routing.
     */
    private fun validateBindType(bindType: LoginEntryType): Boolean {
        when (bindType) {
            LoginEntryType.DEFAULT -> {
                onBindFailed(
                    XDGError(
                        62001,
                        "can't bind Default type."
                    )
                )
                return false
            }
            LoginEntryType.GUEST -> {
                onBindFailed(
                    XDGError(
                        62001,
                        "Guest is not supported to bind."
                    )
                )
                return false
            }
            else -> return true
        }
    }

    /**
     * The network is checked first, so a user who is offline and also logged out gets 60040 rather
     * than 60003. A null activity is passed on as a null context to the network check.
     */
    private fun validateStatus(activity: Activity?): Boolean {
        val context: Context? = activity
        if (!NetworkUtils.isNetworkAvailable(context)) {
            val msg = Res.getStringValue(context,"tds_network_error_safe_retry")
            onBindFailed(
                XDGError(
                    60040,
                    msg
                )
            )
            return false
        }
        if (GlobalUserStore.getCurrentXDUser() == null) {
            onBindFailed(
                XDGError(
                    60003,
                    "Please Login First."
                )
            )
            return false
        }
        return true
    }

    private fun processOtpBind(activity: Activity?,bindType: LoginEntryType) {
        // With a null activity no task starts and the callback is never called.
        activity?.let {
            getOtpBindTask(bindType)
                .process(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object : SingleObserver<BindStatusBean>{
                    override fun onSubscribe(d: Disposable) {}
                    override fun onSuccess(bindStatusBean: BindStatusBean) {
                        handleBindResultSuccess(bindType,bindStatusBean)
                    }
                    override fun onError(e: Throwable) {
                        handleBindResultFailed(e)
                    }
                })
        }
    }

    private fun processAuthBind(activity: Activity?,bindType: LoginEntryType) {
        // 关联新的账号
        runCatching {
            LoginTaskFactory.createAuthTask(bindType)
        }.onSuccess { authTask ->
            activity?.let {
                activity.fragmentManager?.let { fragmentManager ->
                    fragmentManager.beginTransaction()?.apply {
                        add(AuthFragment.newInstance(authTask,
                            object : AuthFragment.AuthCallback {
                                override fun onAuthSuccess(unionToken: UnionToken) {
                                    XDLogger.i("${bindType.getName()} Bind Success")
                                    // Here it is the non-null activity, which the server bind uses
                                    // to show its loading indicator.
                                    unionBind(it,unionToken,bindType)
                                }

                                override fun onAuthError(exception: LoginException) {
                                    handleBindResultFailed(exception)
                                }

                            }),
                            "AuthFragment"
                        )
                        // Commits synchronously and tolerates saved instance state, so the
                        // fragment is attached even if the activity is stopping; the authorize
                        // event is logged only after the commit.
                        commitNowAllowingStateLoss()
                        LoginLogger.getInstance().login2Authorize()
                    }
                }
            }
        }.onFailure { throwable ->
            onBindFailed(
                XDGError(
                    60001,
                    throwable.message
                )
            )
        }
    }

    /**
     * Only reached from the OTP branch of bindByType, which passes EMAIL or PHONE, so the else
     * branch is not hit from there.
     */
    private fun getOtpBindTask(bindType: LoginEntryType): OtpTask<BindStatusBean> {
        return when (bindType) {
            LoginEntryType.EMAIL -> OtpLoginImpl<BindStatusBean>(EmailOtpType.Binding)
            LoginEntryType.PHONE -> OtpLoginImpl<BindStatusBean>(PhoneOtpType.Binding)
            else -> throw IllegalArgumentException("Invalid Otp bind type.")
        }
    }


    private fun unionBind(activity: Activity, unionToken: UnionToken, bindType: LoginEntryType) {
        // Exchanges the third-party token for a bind on the server. The loading indicator is shown
        // on subscribe and dismissed in doFinally, which covers both success and failure.
        AccountApiManager.unionBind(unionToken)
            .doOnSubscribe { showLoading(activity) }
            .doFinally { LoadingManager.dismissLoading() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(bindStatusBean: BindStatusBean) {
                    handleBindResultSuccess(bindType, bindStatusBean)
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleBindResultFailed(networkError)
                }
            })
    }

    private fun handleBindResultSuccess(bindType: LoginEntryType, bindStatusBean: BindStatusBean) {
        // A response can still report isStatus false, which is treated as a refused bind. The
        // message is then formatted with the entry type's name, or with an empty name when the
        // type value is -100 or no entry matches.
        if (bindStatusBean.isStatus){
            updateUserInfo(bindType)
            onBindSuccess()
        } else {
            val ltName = if (-100 == bindType.type) { "" } else {
                LoginEntriesHelper.getLoginEntryTypeByType(bindType.type)?.getName() ?: ""
            }
            val msg = Res.getStringValue(
                LifeUtil.getApp() as Context,
                "tds_bind_error_reason_format",
                ltName
            )
            onBindFailed(
                XDGError(
                    60001,
                    msg
                )
            )
        }
    }

    /**
     * Cancellation is checked first and always yields 60010. Otherwise a lost connection is
     * reported as 60040 whatever the original error was. A NetworkError keeps its own converted
     * code, and anything else becomes 60001 with the throwable's message, which may be null.
     */
    private fun handleBindResultFailed(throwable: Throwable) {
        var msg :String? = null
        when(throwable){
            is LoginException.CancelException -> {
                msg = Res.getStringValue(LifeUtil.getApp(), "tds_cancel_bind")
                onBindFailed(
                    XDGError(
                        60010,
                        msg
                    )
                )
            }
            else -> {
                if (!NetworkUtils.isNetworkAvailable(LifeUtil.getApp())) {
                    msg = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                    onBindFailed(
                        XDGError(
                            60040,
                            msg
                        )
                    )
                } else {
                    if (throwable is NetworkError) {
                        onBindFailed(throwable.convert2XDGError())
                    } else {
                        msg = throwable.message
                        onBindFailed(
                            XDGError(
                                60001,
                                msg
                            )
                        )
                    }
                }
            }
        }
    }

    private fun updateUserInfo(bindType: LoginEntryType) {
        // If the user has no bound-account list, or an empty one, nothing is added or saved.
        GlobalUserStore.getCurrentXDUser()?.let { user ->
            val bindAccounts = user.boundAccounts?.takeIf { it.isNotEmpty() }

            bindAccounts?.let {
                val ltName = if (-100 == bindType.type) { "" } else { LoginEntriesHelper.getLoginEntryTypeByType(bindType.type)?.getName() ?: "" }
                bindAccounts.forEach {
                    // Because forEach is inline, this return leaves updateUserInfo itself; a name
                    // already in the list, matched case-insensitively, skips the save.
                    if (ltName.equals(it, ignoreCase = true)) {
                        return
                    }
                }
                if (ltName.isNotEmpty()) {
                    // Names are stored lowercase under Locale.US, so a name "Steam" would be saved
                    // as "steam".
                    bindAccounts.add(ltName.lowercase(Locale.US))
                    user.boundAccounts = bindAccounts
                    GlobalUserStore.saveXDUser(user)
                }
            }
        }
    }

    private fun onBindSuccess() {
        // Without a callback the result is dropped, though failures are still logged by
        // onBindFailed.
        callback?.onBindResult(true, null)
    }

    private fun onBindFailed(xdgError: XDGError) {
        XDLogger.e("onBindFailed: ${xdgError.message}")
        callback?.onBindResult(false, xdgError)
    }
}
