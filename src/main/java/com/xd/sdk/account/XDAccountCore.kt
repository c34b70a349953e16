/*
 * Implements the account feature set as a single shared instance: login, auto-login, logout,
 * binding extra sign-in methods, the user center and dashboard, the account-cancellation web page
 * and customer service. Login goes either to LoginModel for a fixed set of entry types or to
 * AccountSignInPresenterImpl. The presenter path and auto-login through fetchUserInfo both end in
 * onLoginSuccess or onLoginFailed, which dismiss the loading indicator and notify the caller.
 * Binding splits the same way between BindModel and a sign-in whose token is sent to the bind API
 * and then handled by handleBindResult. User, token and config state is read from GlobalUserStore
 * and XDConfigManager rather than held here. The only field is the user status callback.
 */
package com.xd.sdk.account

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.bean.BindStatusBean
import com.xd.sdk.account.callback.AuthorizationSaveThirdTokenStub
import com.xd.sdk.account.entity.CancellationCoolingOffPeriodTips
import com.xd.sdk.account.entity.RefreshToken
import com.xd.sdk.account.entity.SignInToken
import com.xd.sdk.account.impl.AccountSignInPresenterImpl
import com.xd.sdk.account.impl.TDSGlobalAccountComponent
import com.xd.sdk.account.impl.TDSXDGAuthorizationComponent
import com.xd.sdk.account.ui.AccountCancellationDialogFragment
import com.xd.sdk.account.ui.AccountSafeFragment
import com.xd.sdk.account.ui.AccountSimpleContentDialog
import com.xd.sdk.account.ui.PhoneSignInWrapperFragment
import com.xd.sdk.account.ui.SignInFragment
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.utils.ErrorHandler
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.account.utils.TapComplianceHelper
import com.xd.sdk.account.utils.ThirdPartyTokenManager
import com.xd.sdk.account.utils.UserManager
import com.xd.sdk.account.v2.bean.AreaCodeInfo
import com.xd.sdk.account.v2.model.BindModel
import com.xd.sdk.account.v2.model.LoginModel
import com.xd.sdk.account.v2.ui.userdashboard.UserDashboardActivity
import com.xd.sdk.common.R
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.base.NetRespObserver
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGRegionInfo
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.callback.CallbackStub
import com.xd.sdk.common.callback.OnNetReqResultListener
import com.xd.sdk.common.callback.XDGBindResultCallback
import com.xd.sdk.common.callback.XDGUserStatusChangeCallback
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.net.Api
import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.tracker.ads.ADsSdkHelper
import com.xd.sdk.common.utils.AgreementManager
import com.xd.sdk.common.utils.CheckClickHelper
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.HttpUtils
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.LocalCacheManager
import com.xd.sdk.common.utils.NetworkUtils
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.widget.AbstractAlertDialog
import com.xd.sdk.common.widget.XDCommonDialog
import com.xd.sdk.core.analytics.EventTrackerManager
import com.xd.sdk.core.analytics.aliyun.CloudLogHelper
import com.xd.sdk.core.isc.IscException
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.core.widget.LoadingManager
import com.xd.sdk.core.widget.showLoading
import com.xd.sdk.support.XDSupportManager
import com.xd.sdk.support.ui.XDSupportDialogFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.net.HttpURLConnection
import java.util.Locale

/**
 * XDG Account SDK
 */
internal class XDAccountCore : IAccountFeatures {

    /**
     * Holds the single shared instance that every caller reaches through getInstance.
     */
    companion object {
        /**
         * SYNCHRONIZED lazy initialisation means concurrent first calls from different threads
         * still construct exactly one XDAccountCore.
         */
        private val sharedInstance: XDAccountCore by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            XDAccountCore()
        }

        /**
         * Returns the same instance on every call, so state set through one caller, such as
         * userStatusCallback, is visible to all.
         */
        fun getInstance(): XDAccountCore = sharedInstance
    }

    /**
     * Prefetches the area-code list (skipped in the CN region), registers the compliance callback
     * and initialises the support manager.
     */
    fun init() {
        // 调用接口获取区号对应国家信息
        fetchAreaCodeInfos()

        TapComplianceHelper.registerCallback()

        // runCatching discards any exception from the support manager's init, so init cannot fail
        // because of it.
        runCatching { XDSupportManager.getInstance().init() }
    }

    /**
     * Holds only one listener: each addUserStatusChangeCallback call replaces the previous one.
     * The private setter limits assignment to this class.
     */
    var userStatusCallback: XDGUserStatusChangeCallback? = null
        private set

    /**
     * Besides storing the callback, this tries to start support polling. A failure there is only
     * logged as a warning and does not undo the assignment.
     */
    override fun addUserStatusChangeCallback(callback: XDGUserStatusChangeCallback) {
        userStatusCallback = callback
        runCatching {
            XDSupportManager.getInstance().tryStartPolling()
        }.onFailure {
            XDLogger.w("Error while starting polling: ${it.message}")
        }
    }

    /**
     * Validates the request, then sends DEFAULT to auto-login and other types to LoginModel or the
     * sign-in presenter. Every early rejection still reports through callback when one is given.
     */
    override fun loginByType(
        activity: Activity,
        loginEntryType: LoginEntryType,
        callback: Callback<XDGUser>?,
    ) {
        // When the click guard returns true, the call is dropped entirely and callback is never
        // invoked.
        if (CheckClickHelper.antiShakeClickWithTips()) return

        // The entry name is parked in CloudLogHelper.tempLoginType. fetchUserInfo later reads it
        // back to stamp the login type onto a freshly fetched user. A null name is stored as an
        // empty string.
        CloudLogHelper.tempLoginType = loginEntryType.getName() ?: ""
        LoginLogger.instance.loginStart()

        // Rejects with code 60002 before any login work, and records the failure in LoginLogger.
        if (!XDGCommon.isInitialized()) {
            callback?.onCallback(
                null,
                XDGError(60002, "SDK has not been initialized yet. Please initialize it first."),
            )
            LoginLogger.instance.loginFailed("sdk not initialized")
            return
        }

        // DEFAULT means reuse the cached user through autoLogin. Without a cached user the caller
        // gets 60003 and, unlike the other rejections, nothing is recorded in LoginLogger. Both
        // branches return here.
        if (LoginEntryType.DEFAULT == loginEntryType) {
            GlobalUserStore.getCurrentXDUser()?.let { user ->
                autoLogin(activity, user, callback)
            } ?: run {
                callback?.onCallback(
                    null,
                    XDGError(60003, "user token is empty"),
                )
            }
            return
        }

        // Email login is refused in the CN region with 62001 before either login path is chosen.
        if (LoginEntryType.EMAIL == loginEntryType && XDConfigManager.getInstance().isRegionTypeCN) {
            callback?.onCallback(null, XDGError(62001, "Email auth is not support in CN region"))
            LoginLogger.instance.loginFailed("Email auth is not support in CN region")
            return
        }

        // TAP_TAP, APPLE, STEAM and EMAIL always take the LoginModel path. PHONE takes it only
        // outside the CN region. For example, PHONE in CN goes to the presenter, while PHONE in
        // any other region goes to LoginModel.
        val isV2Login = loginEntryType == LoginEntryType.TAP_TAP ||
                loginEntryType == LoginEntryType.APPLE ||
                loginEntryType == LoginEntryType.STEAM ||
                loginEntryType == LoginEntryType.EMAIL ||
                (loginEntryType == LoginEntryType.PHONE && !XDConfigManager.getInstance().isRegionTypeCN)

        if (isV2Login) {
            // LoginModel receives the caller's callback directly, so results on this path are not
            // routed through onLoginSuccess or onLoginFailed in this class.
            LoginModel(callback).loginByType(activity, loginEntryType)
        } else {
            // other login types go through AccountSignInPresenterImpl
            val presenter = AccountSignInPresenterImpl(activity)
            presenter.resetLoginStatus()
            presenter.setLoginCallback(object : CallbackStub<XDGUser>() {
                override fun onCallback(resultUser: XDGUser?, loginError: XDGError?) {
                    // A null error with a null user is replaced by XDGError.unknownError(), so
                    // onLoginFailed always receives a non-null error.
                    if (resultUser != null) {
                        onLoginSuccess(activity, resultUser, callback)
                    } else {
                        onLoginFailed(activity, null, loginError ?: XDGError.unknownError(), callback)
                    }
                    // The presenter is detached after the outcome has been forwarded, in both the
                    // success and the failure branch.
                    presenter.unAttachView()
                }
            })
            presenter.login(loginEntryType)
        }
    }

    /**
     * Public logout passes the "LOGOUT_API" type with fromApiCall set to true. Internal logouts in
     * onLoginFailed and the dialogs instead pass the error message and false.
     */
    override fun logout(activity: Activity) {
        if (CheckClickHelper.antiShakeClickWithTips()) return

        logoutImpl(activity, "LOGOUT_API", true)
    }


    /**
     * Returns whatever GlobalUserStore has cached, or null when nobody is logged in.
     */
    override fun getCurrentUser(): XDGUser? {
        return GlobalUserStore.getCurrentXDUser()
    }

    /**
     * Returns silently when the SDK is not initialised, shows a toast when no user is cached, and
     * otherwise shows the account-safety dialog.
     */
    override fun openUserCenter(activity: Activity) {
        if (CheckClickHelper.antiShakeClickWithTips()) return

        if (!XDGCommon.isInitialized()) return

        if (GlobalUserStore.getCurrentXDUser() == null) {
            XDLogger.w("no logged in users, can't open UserCenter.")
            ToastUtils.showShort(activity, Res.getStringValue(activity, "xdg_no_account_detected"))
            return
        }

        // The dialog is shown only if the activity's fragmentManager is non-null. Otherwise
        // nothing happens.
        activity.fragmentManager?.let {
            AccountSafeFragment.newInstance().show(it, AccountSafeFragment.TAG)
        }
    }

    /**
     * Checks run in order: initialisation, then region, then cached user. The dashboard opens only
     * in the CN region; any other region gets a fixed toast.
     */
    override fun openUserDashboard(context: Context, roleInfo: RoleInfo) {
        if (CheckClickHelper.antiShakeClickWithTips()) return

        if (!XDGCommon.isInitialized()) return

        if (!XDConfigManager.getInstance().isRegionTypeCN) {
            ToastUtils.showShort(context, "Service not available in current region.")
            return
        }

        if (GlobalUserStore.getCurrentXDUser() == null) {
            XDLogger.w("no logged in users, can't open UserCenter.")
            ToastUtils.showShort(context, Res.getStringValue(context, "xdg_no_account_detected"))
            return
        }

        UserDashboardActivity.launchActivity(context, roleInfo)
    }

    /**
     * Requires a cached user and a loaded config. It builds the cancellation URL from config or
     * the region endpoint, adds token and client parameters once the country code is known, and
     * shows it in AccountCancellationDialogFragment.
     */
    override fun accountCancellation(activity: Activity) {
        if (CheckClickHelper.antiShakeClickWithTips()) return

        GlobalUserStore.getCurrentXDUser()
            ?: run {
                XDLogger.w("user is null, please login first!")
                ToastUtils.showShort(activity, Res.getStringValue(activity, "xdg_no_account_detected"))
                return
            }

        val xdConfig = XDConfigManager.getInstance().xdConfig
        if (xdConfig == null) {
            XDLogger.e("xd config is null, error open accountCancellation!")
            return
        }

        // A non-empty logoutUrl from config wins. A null or empty value falls back to the LOGOUT
        // endpoint for the current region type, with its host passed through HostManager.
        val logoutUrl = xdConfig.logoutUrl?.takeIf { it.isNotEmpty() }
            ?: HostManager.getReplacedHost(ApiEndpoint.LOGOUT.getByRegionType())

        // URLUtil.isNetworkUrl accepts only http and https URLs. Anything else aborts with an
        // error log and no UI.
        if (!URLUtil.isNetworkUrl(logoutUrl)) {
            XDLogger.e("incorrect logout url\uff0cplease check")
            return
        }

        // The return inside onFailure is a non-local return from accountCancellation, so
        // getOrNull()!! is reached only when toUri() succeeded.
        val rawUri = runCatching { logoutUrl.toUri() }
            .onFailure {
                XDLogger.w("parse logout url failed: $it")
                return
            }
            .getOrNull()!!

        // In the CN region the callback gets "CN" immediately. Elsewhere it waits for an IP-based
        // lookup. On lookup failure countryCode is null, the error is ignored and country_code is
        // simply omitted.
        getRegionInfoExceptCN { countryCode, error ->
            val paramMap = HashMap<String, String>().apply {
                // access token fields
                GlobalUserStore.getCurrentXDUser()?.accessToken?.let {
                    // kid and mac_key are read when the region callback fires, not when the method
                    // was called, and are added only if the cached user still has an access token
                    // then.
                    put("kid", it.kid)
                    put("mac_key", it.macKey)
                }

                // The source(game) fields
                put("source", "game")

                // The region type(cn) fields
                put("cn", if (XDConfigManager.getInstance().isRegionTypeCN) "1" else "0")

                put("sdk_lang", Res.lang)
                put("version", "7.3.3")
                put("client_id", xdConfig.clientId)
                put("region", XDConfigManager.getInstance().countryOrRegion)
                countryCode?.let { put("country_code", it) }
            }

            // HttpUtils.buildUri combines the parsed base URI with paramMap to produce the page
            // address.
            val uri = HttpUtils.buildUri(rawUri, paramMap)

            // The full URL carries mac_key and is written to the log only when log debugging is
            // enabled.
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("accountCancellation load web url: $uri")
            }

            activity.fragmentManager?.let {
                AccountCancellationDialogFragment.newInstance(uri.toString())
                    .show(it, "AccountCancellationDialogFragment")
            }
        }
    }

    /**
     * Rejects in order: not initialised, DEFAULT, GUEST, email in CN, no network, no logged-in
     * user. It then routes the remaining types to BindModel or to a third-party sign-in followed
     * by the bind API.
     */
    override fun bindByType(
        activity: Activity,
        loginEntryType: LoginEntryType,
        callback: XDGBindResultCallback?,
    ) {
        if (CheckClickHelper.antiShakeClickWithTips()) return

        // notInitError is logged and reported as a failed bind. With a null callback, only the
        // return happens.
        if (!XDGCommon.isInitialized()) {
            callback?.run {
                val error = XDGError.notInitError()
                XDLogger.e(error.message)
                onBindResult(false, error)
            }
            return
        }

        // DEFAULT and GUEST are refused with the same code 62001 and a distinct message.
        if (LoginEntryType.DEFAULT == loginEntryType) {
            val errorMsg = "can't bind Default type."
            callback?.run {
                onBindResult(false, XDGError(62001, errorMsg))
            }
            XDLogger.e(errorMsg)
            return
        }

        if (LoginEntryType.GUEST == loginEntryType) {
            val errorMsg = "Guest is not supported to bind."
            callback?.run {
                onBindResult(false, XDGError(62001, errorMsg))
            }
            XDLogger.e(errorMsg)
            return
        }

        if (LoginEntryType.EMAIL == loginEntryType && XDConfigManager.getInstance().isRegionTypeCN) {
            callback?.onBindResult(
                false,
                XDGError(62001, "Email is not supported to bind in CN regions"),
            )
            LoginLogger.instance.loginFailed("Email is not supported to bind in CN regions")
            return
        }

        // Binding needs connectivity up front. The failure carries code 60040 with the localized
        // retry message.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val errorMsg = Res.getStringValue(activity, "tds_network_error_safe_retry")
            callback?.onBindResult(false, XDGError(60040, errorMsg))
            XDLogger.e(errorMsg)
            return
        }

        // A bind is only meaningful for an existing account, so a missing cached user fails with
        // 60003.
        GlobalUserStore.getCurrentXDUser()
            ?: run {
                val errorMsg = "Please Login First."
                callback?.onBindResult(false, XDGError(60003, errorMsg))
                XDLogger.e(errorMsg)
                return
            }

        // The same type set as isV2Login in loginByType: PHONE uses BindModel only outside the CN
        // region.
        val isV2Bind = loginEntryType == LoginEntryType.TAP_TAP ||
                loginEntryType == LoginEntryType.APPLE ||
                loginEntryType == LoginEntryType.STEAM ||
                loginEntryType == LoginEntryType.EMAIL ||
                (loginEntryType == LoginEntryType.PHONE && !XDConfigManager.getInstance().isRegionTypeCN)

        if (isV2Bind) {
            BindModel(callback).bindByType(activity, loginEntryType)
        } else {
            // Loading is shown before sign-in starts. Every listener callback below dismisses it,
            // and requestBindByToken shows it again for the bind request.
            activity.showLoading()

            TDSXDGAuthorizationComponent.INSTANCE.with(activity)
                .signIn(
                    loginType = loginEntryType,
                    listener = object :
                        AuthorizationSaveThirdTokenStub(shouldSaveToken = true) {

                        // No action on start; the loading indicator is already visible.
                        override fun signInStart() {
                        }

                        // Dismisses the sign-in loading, sends the token to the bind API, and
                        // removes a leftover phone sign-in fragment if one is showing.
                        override fun signInSuccess(
                            loginType: LoginEntryType,
                            signInToken: SignInToken?,
                        ) {
                            LoadingManager.dismissLoading()

                            requestBindByToken(activity, signInToken, callback)

                            tryDismissPhoneSignInFragment(activity)
                        }

                        // Reported as 60001 with the sign-in's message, which may be null. The
                        // phone sign-in fragment is not removed on this path.
                        override fun signInFailed(loginType: LoginEntryType, errorMsg: String?) {
                            LoadingManager.dismissLoading()

                            callback?.onBindResult(false, XDGError(60001, errorMsg))

                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.e("bindByType failed: $errorMsg")
                            }
                        }

                        // Cancellation is reported as 60010 with the localized cancel-bind text.
                        override fun signInCancel(loginType: LoginEntryType) {
                            LoadingManager.dismissLoading()
                            callback?.onBindResult(
                                false,
                                XDGError(
                                    60010,
                                    Res.getStringValue(activity, "tds_cancel_bind"),
                                ),
                            )
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.i("bindByType cancel by user")
                            }

                            tryDismissPhoneSignInFragment(activity)
                        }

                        // Phone binding delivers its bind status directly, so the result goes
                        // straight to handleBindResult with the PHONE type instead of through
                        // requestBindByToken.
                        override fun onPhoneBindStatusResult(
                            bindResult: BindStatusBean?,
                            xdgError: XDGError?,
                        ) {
                            super.onPhoneBindStatusResult(bindResult, xdgError)

                            handleBindResult(LoginEntryType.PHONE.type, bindResult, xdgError, callback)

                            tryDismissPhoneSignInFragment(activity)
                        }
                    },
                )
        }
    }

    /**
     * Silently does nothing before SDK initialisation. It encodes role fields and extra params as
     * a query string for the support dialog.
     */
    override fun openCustomerService(
        activity: Activity,
        roleInfo: RoleInfo,
        path: String?,
        params: Map<String, Any?>?,
    ) {
        if (!XDGCommon.isInitialized()) return

        val roleQuery = Uri.Builder()
        // Each role field is appended only when non-null, so a RoleInfo with all null fields gives
        // an empty query.
        roleInfo.roleId?.let { roleQuery.appendQueryParameter("role_id", it) }
        roleInfo.roleName?.let { roleQuery.appendQueryParameter("role_name", it) }
        roleInfo.serverId?.let { roleQuery.appendQueryParameter("server_id", it) }
        // Values are converted with toString(), so a null value becomes the text "null". An
        // exception stops the remaining entries but keeps those already appended, and runCatching
        // swallows it.
        params?.let {
            runCatching {
                for (entry in it.entries) {
                    roleQuery.appendQueryParameter(entry.key, entry.value.toString())
                }
            }
        }

        // Dialog creation or show failures are logged and not reported to the caller.
        runCatching {
            val xdgSupportDialog = XDSupportDialogFragment.newInstance(
                UserManager.getInstance().isLogin,
                path,
                roleQuery.build().encodedQuery,
            )
            // The dialog receives the current login flag, the optional path and the encoded query
            // built above.
            xdgSupportDialog.show(activity.fragmentManager, "XDSupportDialogFragment")
        }.onFailure {
            XDLogger.e("openCustomerService failed: ${it.message}")
        }
    }

    /**
     * Only a fragment that is tagged SignInFragment.TAG and is a PhoneSignInWrapperFragment gets
     * removed. Any other fragment under that tag is left alone.
     */
    private fun tryDismissPhoneSignInFragment(activity: Activity) {
        val fragment = activity.fragmentManager?.findFragmentByTag(SignInFragment.TAG)

        if (fragment is PhoneSignInWrapperFragment) {
            activity.fragmentManager.beginTransaction()?.let {
                it.remove(fragment)
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw.
                it.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Fails with 62002 when the cached access token is missing or expired, or when the third-party
     * token for the user's login type is not active. Otherwise it revalidates with the server
     * through fetchUserInfo.
     */
    private fun autoLogin(activity: Activity, cacheUser: XDGUser, callback: Callback<XDGUser>?) {
        val accessToken = cacheUser.accessToken
        if (accessToken == null || accessToken.isExpired) {
            onLoginFailed(
                activity,
                null,
                XDGError(62002, "XD_TOKEN_EXPIRED"),
                callback
            )
            return
        }

        // The third-party token check applies to any loginType other than -100. Users stored with
        // -100 skip it.
        if (-100 != cacheUser.loginType) {
            val loginType = LoginEntriesHelper.getLoginEntryTypeByType(cacheUser.loginType)
            if (!ThirdPartyTokenManager.isTokenActiveWithType(loginType)) {
                onLoginFailed(
                    activity,
                    null,
                    XDGError(62002, "THIRD_TOKEN_EXPIRED"),
                    callback
                )
                return
            }
        }

        // Passing the cached user marks this as auto-login, which changes fetchUserInfo's handling
        // of both success and failure.
        fetchUserInfo(activity, cacheUser, callback)
    }

    /**
     * auto login or login
     */
    private fun fetchUserInfo(activity: Activity, cacheUser: XDGUser?, callback: Callback<XDGUser>?) {
        // Fetches the server user on an IO thread and delivers on the main thread. With a cached
        // user (auto-login) it also fires a token refresh, and a non-401 failure falls back to the
        // cached data.
        TDSGlobalAccountComponent.INSTANCE.getUserInfo()
            .flatMap {
                // requestRefreshToken starts its own independent subscription. It neither delays
                // nor changes the user emitted here.
                if (cacheUser != null) requestRefreshToken()
                Observable.just(it)
            }
            .doOnSubscribe { activity.showLoading() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<XDGUser> {
                override fun onSuccess(resultUser: XDGUser) {
                    // Only a fresh login (no cached user) stamps the entry type remembered in
                    // tempLoginType and saves the user. DEFAULT or a failed lookup leaves the
                    // server's values. Auto-login does not re-save the fetched user.
                    if (cacheUser == null) {
                        runCatching {
                            LoginEntriesHelper.getLoginEntryTypeByName(CloudLogHelper.tempLoginType)
                        }.onSuccess {
                            if (it != LoginEntryType.DEFAULT) {
                                resultUser.loginType = it.type
                                resultUser.loginTypeEntryName = it.getName()
                            }
                        }
                        GlobalUserStore.saveXDUser(resultUser)
                    }

                    // Both fresh and auto-login successes pass through the refund check before
                    // onLoginSuccess.
                    checkRefundStatusBeforeLoginSuccess(activity, resultUser, callback)
                }

                override fun onFailure(privateError: Int, error: XDGError) {
                    // 40311 goes to onLoginFailed even during auto-login, so the cooling-off
                    // dialog is shown instead of falling back to the cached user.
                    if (error.code == 40311) {
                        // DELETION_COOLING_OFF_PERIOD 注销-冷静期
                        onLoginFailed(activity, cacheUser, error, callback)
                        return
                    }

                    // auto login failed, but has cache user, go to game mode.
                    if (cacheUser != null && HttpURLConnection.HTTP_UNAUTHORIZED != privateError) {
                        checkRefundStatusBeforeLoginSuccess(activity, cacheUser, callback)
                        return
                    }
                    // login failed.
                    val finalError =
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == privateError)
                            XDGError(62002, "XD_TOKEN_EXPIRED")
                        else error
                    onLoginFailed(activity, cacheUser, finalError, callback)
                }
            }))
    }

    /**
     * Shared logout entry. logoutType and fromApiCall are forwarded unchanged to
     * UserManager.logout.
     */
    private fun logoutImpl(activity: Activity, logoutType: String?, fromApiCall: Boolean) {
        UserManager.logout(activity, logoutType, fromApiCall)
    }

    /**
     * Invokes callback exactly once: synchronously with "CN" in the CN region, otherwise on the
     * main thread with either the country code or the error.
     */
    private fun getRegionInfoExceptCN(callback: Callback<String>) {
        // no need to request region info in cn region.
        if (XDConfigManager.getInstance().isRegionTypeCN) {
            callback.onCallback("CN", null)
            return
        }

        // The lookup result is tagged with location type "ip" and cached in LocalCacheManager on
        // the IO thread before being delivered.
        Api.getInstance()
            .ipApiService
            .areaInformation
            .map { regionInfo ->
                regionInfo.locationInfoType = "ip"
                LocalCacheManager.saveRegionInfo(regionInfo)
                regionInfo
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(object : OnNetReqResultListener<XDGRegionInfo> {
                override fun onSuccess(resultData: XDGRegionInfo) {
                    callback.onCallback(resultData.countryCode, null)
                }

                override fun onFailure(privateError: Int, failure: XDGError) {
                    callback.onCallback(null, failure)
                }
            }))
    }

    /**
     * Sends the third-party token to the bind API. A null token fails immediately with 60001
     * without showing loading.
     */
    private fun requestBindByToken(
        activity: Activity,
        signInToken: SignInToken?,
        callback: XDGBindResultCallback?,
    ) {
        if (signInToken == null) {
            callback?.onBindResult(false, XDGError(60001, "bind error: token is empty"))
            return
        }

        activity.showLoading()
        TDSGlobalAccountComponent.INSTANCE.bind(signInToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                NetRespObserver(object : OnNetReqResultListener<BindStatusBean> {
                    override fun onSuccess(resultData: BindStatusBean) {
                        // The token's own loginType, not the originally requested entry type,
                        // decides which name is added to the bound list.
                        handleBindResult(signInToken.loginType, resultData, null, callback)
                    }

                    override fun onFailure(privateError: Int, failure: XDGError) {
                        handleBindResult(signInToken.loginType, null, failure, callback)
                    }
                }),
            )
    }

    /**
     * Handles three cases. A result with status true updates the cached bound list and reports
     * success. A result with status false reports a formatted failure. A null result reports the
     * given error or a derived one.
     */
    private fun handleBindResult(
        targetLoginType: Int,
        bindResult: BindStatusBean?,
        xdgError: XDGError?,
        callback: XDGBindResultCallback?,
    ) {
        // Loading is dismissed first in every case, covering both the bind request's and the phone
        // flow's indicator.
        LoadingManager.dismissLoading()

        if (bindResult != null) {
            // The local list is updated only when a user is cached and already has a non-empty
            // boundAccounts. Names are compared ignoring case and added lower-cased with
            // Locale.US. For example, with ["email"], a type named "Email" matches and nothing is
            // added, while "Phone" appends "phone".
            if (bindResult.isStatus) {
                // change bindList
                GlobalUserStore.getCurrentXDUser()?.let { user ->
                    user.boundAccounts?.takeIf { it.isNotEmpty() }?.let { boundList ->
                        val loginEntryName =
                            if (-100 != targetLoginType)
                                LoginEntriesHelper.getLoginEntryTypeByType(targetLoginType)?.getName() ?: ""
                            else ""

                        var hasExistedInBindList = false
                        for (bindable in boundList) {
                            if (loginEntryName.equals(bindable, ignoreCase = true)) {
                                hasExistedInBindList = true
                                break
                            }
                        }

                        // An empty name, as produced for -100 or an unknown type, never changes
                        // the list. The user is re-saved only when an entry was actually added.
                        if (!hasExistedInBindList && loginEntryName.isNotEmpty()) {
                            boundList.add(loginEntryName.lowercase(Locale.US))
                            user.boundAccounts = boundList
                            GlobalUserStore.saveXDUser(user)
                        }
                    }
                }

                // Success is reported whether or not the cached list changed.
                callback?.onBindResult(true, null)
            } else {
                // The name is inserted into the tds_bind_error_reason_format string so the failure
                // message names the method that could not be bound. Unknown types give an empty
                // name.
                val loginTypeName = if (-100 != targetLoginType) {
                    LoginEntriesHelper.getLoginEntryTypeByType(targetLoginType)?.getName() ?: ""
                } else if (LoginEntryType.PHONE.type == targetLoginType) {
                    "\u624b\u673a" // "手机"
                } else {
                    ""
                }

                callback?.onBindResult(
                    false,
                    XDGError(
                        60001,
                        Res.getStringValue(
                            LifeUtil.getApp(), "tds_bind_error_reason_format", loginTypeName,
                        ),
                    ),
                )
            }

            return
        }

        // With no result, a supplied error is passed through. Otherwise the code is 60040 when
        // offline, or 60001 "response is null" when the network is available.
        callback?.onBindResult(
            false,
            xdgError
                ?: (if (!NetworkUtils.isNetworkAvailable(LifeUtil.getApp())) {
                    Res.getStringValue(
                        LifeUtil.getApp(),
                        "tds_network_error_safe_retry",
                    ).let { XDGError(60040, it) }
                } else {
                    XDGError(60001, "response is null")
                }),
        )
    }

    /**
     * Fire-and-forget refresh. When the server reports an updated token, it is saved both on its
     * own and on the cached user. Failures are only logged.
     */
    internal fun requestRefreshToken() {
        TDSGlobalAccountComponent.INSTANCE.refreshToken()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                NetRespObserver(object : OnNetReqResultListener<RefreshToken> {
                    override fun onSuccess(refreshToken: RefreshToken) {
                        XDLogger.i("refreshToken success")

                        if (refreshToken.isUpdated()) {
                            refreshToken.token?.let {
                                GlobalUserStore.saveAccessToken(it)
                                GlobalUserStore.getCurrentXDUser()?.let { user ->
                                    user.accessToken = it
                                    GlobalUserStore.saveXDUser(user)
                                }
                            }
                        }
                    }

                    override fun onFailure(privateError: Int, failure: XDGError) {
                        XDLogger.w("refreshToken failure: $failure")
                    }
                }))
    }

    /**
     * Checks the refund status through the payment module before finishing the login.
     * The login completes whether or not the check succeeds.
     */
    private fun checkRefundStatusBeforeLoginSuccess(
        activity: Activity,
        resultUser: XDGUser,
        loginCallback: Callback<XDGUser>?,
    ) {
        // Completion depends on the payment service invoking its callback. Its result and error
        // are ignored and login finishes either way. Only an IscException from lookup or call
        // triggers the direct fallback; other exceptions propagate.
        try {
            IscServiceManager.getService("XDPayment")
                .getMethod("checkRefundStatusWithUI")
                .call<Any?>(activity, object : Callback<Boolean> {
                    override fun onCallback(ret: Boolean?, error: XDGError?) {
                        onLoginSuccess(activity, resultUser, loginCallback)
                    }
                })
            XDLogger.i("checkRefundStatusBeforeLoginSuccess call success")
        } catch (e: IscException) {
            XDLogger.e("checkRefundStatusBeforeLoginSuccess call failed: $e")
            onLoginSuccess(activity, resultUser, loginCallback)
        }
    }

    /**
     * Outside the CN region, asks the payment service to upload incomplete transactions. Lookup or
     * call failures of the two caught types are logged and do not affect login.
     */
    private fun checkIncompleteTransaction4Upload() {
        if (XDConfigManager.getInstance().isRegionTypeCN) return

        try {
            IscServiceManager.getService("XDPayment")
                .getMethod("checkIncompleteTransaction4Upload")
                .call<Any?>()
            XDLogger.i("checkIncompleteTransaction4Upload call success")
        } catch (e: ClassNotFoundException) {
            XDLogger.e("checkIncompleteTransaction4Upload call failed: ${e.message}")
        } catch (e: IscException) {
            XDLogger.e("checkIncompleteTransaction4Upload call failed: ${e.message}")
        }
    }

    /**
     * Returns true only when a conflict dialog was shown. The dialog then delivers the error to
     * callback, and onLoginFailed stops. Returns false when data is missing, the code is
     * unrecognised or any step throws.
     */
    private fun handleLoginBlackProcess(
        activity: Activity,
        xdError: XDGError?,
        callback: Callback<XDGUser>?,
    ): Boolean {
        if (xdError == null) return false
        xdError.errorDataMap?.takeIf { it.isNotEmpty() }?.let { dataMap ->
            try {
                val targetLoginType = dataMap["loginType"] as? String
                val curEmail = dataMap["email"] as? String
                // The optional "conflicts" value is read as a JSON array whose items' loginType
                // values are joined with "/". For example, [{"loginType":"a"},{"loginType":"b"}]
                // gives "a/b". Without conflicts it stays "".
                var conflictAccounts: String? = ""

                dataMap["conflicts"]?.let {
                    val jsonArray = JSONArray(it)
                    val conflictAccountsBuilder = StringBuilder()

                    for (i in 0 until jsonArray.length()) {
                        conflictAccountsBuilder.append(jsonArray.getJSONObject(i).opt("loginType"))
                        if (i != jsonArray.length() - 1) {
                            conflictAccountsBuilder.append("/")
                        }
                    }

                    conflictAccounts = conflictAccountsBuilder.toString()
                }

                var title: String? = null
                var content: SpannableString? = null
                // Each code picks a title and a template. The email is passed both as the
                // highlight target and as the first format argument, and the conflict variants add
                // the joined conflict list. Any other code leaves title null, so no dialog is
                // shown.
                when (xdError.code) {
                    40021 -> {
                        title = Res.getStringValue(activity, "xdg_email_not_verified")
                        content = generateContent4LoginBlackError(
                            activity,
                            "xdg_user_email_not_verified_tips",
                            curEmail,
                            targetLoginType,
                            curEmail,
                            targetLoginType,
                        )
                    }

                    40901 -> {
                        title = Res.getStringValue(activity, "xdg_account_exist")
                        content = generateContent4LoginBlackError(
                            activity,
                            "xdg_user_email_conflict_tips",
                            curEmail,
                            targetLoginType,
                            curEmail,
                            conflictAccounts,
                        )
                    }

                    40902 -> {
                        title = Res.getStringValue(activity, "xdg_account_exist")
                        content = generateContent4LoginBlackError(
                            activity,
                            "xdg_user_email_login_type_conflict_tips",
                            curEmail,
                            targetLoginType,
                            curEmail,
                            targetLoginType,
                            conflictAccounts,
                        )
                    }
                }

                // Needs both a title and content. A null content from
                // generateContent4LoginBlackError falls through to return false. The right and
                // close buttons deliver the error, and the left button does nothing.
                if (!title.isNullOrEmpty() && content != null) {
                    AccountSimpleContentDialog.newInstance(
                        title,
                        content,
                        null,
                        Res.getStringValue(activity, "xdg_already_known"),
                        object : AbstractAlertDialog.AlertClickCallback {
                            override fun onLeftClick() {
                            }

                            override fun onRightClick() {
                                callback?.onCallback(null, xdError)
                            }

                            override fun onCloseClick() {
                                callback?.onCallback(null, xdError)
                            }
                        },
                    ).show(activity.fragmentManager, "AccountSimpleContentDialog")
                    return true
                }

            } catch (e: Exception) {
                XDLogger.e("handleLoginBlackProcess error: ${e.message}")
            }
        }

        return false
    }

    /**
     * Builds the cooling-off dialog from the error's data map by round-tripping it through JSON
     * into CancellationCoolingOffPeriodTips. Returns true once tips parse, leaving the caller's
     * callback to the dialog's buttons.
     */
    private fun handleCancellationCoolingOffPeriod(activity: Activity, cacheUser: XDGUser?, xdError: XDGError?, callback: Callback<XDGUser>?): Boolean {
        if (xdError == null) return false
        xdError.errorDataMap?.takeIf { it.isNotEmpty() }?.let { dataMap ->
            try {
                val tips: CancellationCoolingOffPeriodTips? =
                    GsonUtils.json2Obj(GsonUtils.obj2Json(dataMap), CancellationCoolingOffPeriodTips::class.java)
                if (tips != null) {
                    activity.fragmentManager?.let { fragmentManager ->
                        var tipsDialog: XDCommonDialog? = null
                        // tipsDialog is declared first so the right-button handler can dismiss
                        // this same dialog after the deletion is cancelled. The left and close
                        // buttons log out, record the failure and return the error.
                        tipsDialog = XDCommonDialog.newInstance(
                            // title
                            tips.title ?: "",
                            // content
                            tips.content ?: "",
                            true,
                            // leftContent
                            tips.negativeButton ?: "",
                            // rightContent
                            tips.positiveButton ?: "",
                            // onLeftClick
                            leftButtonClickFunc = {
                                // logout
                                logoutImpl(activity, xdError.message, false)
                                LoginLogger.instance.loginFailed(xdError.detailDebugMsg)
                                callback?.onCallback(null, xdError)
                            },
                            // onClose
                            closeButtonClickFunc = {
                                logoutImpl(activity, xdError.message, false)
                                LoginLogger.instance.loginFailed(xdError.detailDebugMsg)
                                callback?.onCallback(null, xdError)
                            },
                            // onRightClick
                            rightButtonClickFunc = {
                                // cancel the account deletion
                                activity.showLoading()
                                TDSGlobalAccountComponent.INSTANCE.cancelDeleteAccount()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(NetRespObserver(object : OnNetReqResultListener<Boolean> {
                                        // Once the deletion is cancelled, the dialog closes and
                                        // login restarts through fetchUserInfo with the same
                                        // cached user and callback.
                                        override fun onSuccess(resultData: Boolean) {
                                            LoadingManager.dismissLoading()
                                            tipsDialog?.dismissAllowingStateLoss()
                                            // re fetch user info
                                            fetchUserInfo(activity, cacheUser, callback)
                                        }

                                        // On failure only a toast appears. The dialog stays open
                                        // and the login callback is not invoked yet.
                                        override fun onFailure(privateError: Int, failure: XDGError) {
                                            LoadingManager.dismissLoading()
                                            ToastUtils.showShort(activity, failure.message)
                                        }
                                    }))
                                true
                            },
                        ).apply {
                            // Skipped when this dialog instance is already added, so it is not
                            // shown twice.
                            if (!isAdded) {
                                this.show(fragmentManager, "XDCommonDialog")
                            }
                        }
                    }

                    return true
                }
            } catch (e: Exception) {
                XDLogger.e("handleCancellationCoolingOffPeriod error: ${e.message}")
            }
        }
        return false
    }

    private fun generateContent4LoginBlackError(
        activity: Activity,
        contentResName: String,
        matchContent: String?,
        vararg args: String?,
    ): SpannableString? {
        return runCatching {
            val spanTextContent =
                Res.getStringValue(activity, contentResName, *args)

            SpannableString(spanTextContent).apply {
                matchContent?.let {
                    val length = it.length
                    val startIdx = spanTextContent.indexOf(it)
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(LifeUtil.getApp(), R.color.tds_font_green)),
                        startIdx,
                        startIdx + length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Runs post-login side effects in order, then gates the caller's callback on the compliance
     * check. The caller hears of success only from the compliance result.
     */
    private fun onLoginSuccess(
        activity: Activity,
        resultUser: XDGUser,
        loginCallback: Callback<XDGUser>?,
    ) {
        LoadingManager.dismissLoading()

        checkIncompleteTransaction4Upload()

        LoginLogger.instance.loginSuccess()

        // log Register Login Event With UniqueID
        ADsSdkHelper.logRegisterLoginEventWithUniqueID(resultUser.id, resultUser.loginTypeEntryName)

        // Agreement confirmation is uploaded only when the user has an id.
        resultUser.id?.let { AgreementManager.getInstance().uploadAgreementConfirm(it) }

        ADsSdkHelper.checkNeedReportEvents()

        // do compliance check
        TapComplianceHelper.startup(activity, resultUser.id ?: "") {
            // On success, tracking gets the user id, the user is marked logged in and the user is
            // delivered. On failure, stored user data and tokens are cleared and the caller gets
            // 60001 instead.
            if (it.isSuccess) {
                EventTrackerManager.setUserId(resultUser.id)
                UserManager.getInstance().setUserLogin(true)
                loginCallback?.onCallback(resultUser, null)
            }
            it.exceptionOrNull()?.let {
                // login fail, rollback data save
                GlobalUserStore.logout()
                TDSXDGAuthorizationComponent.INSTANCE.clearToken()
                loginCallback?.onCallback(
                    null, XDGError(
                        60001,
                        "check compliance status failed: ${it.message}",
                    )
                )
            }
        }
    }

    /**
     * Maps server error codes to special handling. Handlers that show their own UI return early
     * and answer the callback later. Every other code ends with a LoginLogger failure and the
     * error passed to the caller.
     */
    internal fun onLoginFailed(
        activity: Activity,
        cacheUser: XDGUser?,
        error: XDGError,
        loginCallback: Callback<XDGUser>?,
    ) {
        LoadingManager.dismissLoading()
        error.run {

            when (code) {
                // These codes are recorded as a risk event and then still fall through to the
                // normal failure callback.
                40101,
                40107,
                40108,
                40109,
                42900 -> {
                    LoginLogger.instance.loginRiskSuccess(detailDebugMsg)
                }

                // Only when the cooling-off dialog was shown does this return. Unparseable or
                // missing data falls through to a plain failure.
                40311 -> {
                    // DELETION_COOLING_OFF_PERIOD 注销-冷静期
                    val isHandled = handleCancellationCoolingOffPeriod(activity, cacheUser, error, loginCallback)
                    if (isHandled) return
                }

                // Always returns. ErrorHandler calls the first lambda to log out and fail, or the
                // second to retry the login through fetchUserInfo.
                40312 -> {
                    // real-name check failed
                    ErrorHandler.handleUnrealNameError(
                        activity,
                        errorDataMap,
                        {
                            // clear All data and callback
                            logoutImpl(activity, error.message, false)
                            LoginLogger.instance.loginFailed(detailDebugMsg)
                            loginCallback?.onCallback(null, error)
                        },
                        {
                            fetchUserInfo(activity, cacheUser, loginCallback)
                        },
                    )
                    return
                }

                // Account-conflict codes show an explanatory dialog when their data allows.
                // Otherwise they fall through to a plain failure.
                40021,
                40901,
                40902 -> {
                    val isHandled = handleLoginBlackProcess(activity, error, loginCallback)
                    if (isHandled) return
                }

                // Expired tokens clear all local login data before the error is still reported
                // below.
                62002 -> {
                    // clear All data
                    logoutImpl(activity, error.message, false)
                }

                else -> {
                    // ignore
                }
            }

            // The common tail for every code that did not return early.
            LoginLogger.instance.loginFailed(detailDebugMsg)

            // callback caller API
            loginCallback?.onCallback(null, this)
        }
    }

    /**
     * Outside the CN region, downloads the area-code list and caches it as a JSON string in
     * LocalCacheManager. A failure only logs a warning and leaves the earlier cache untouched.
     */
    private fun fetchAreaCodeInfos() {
        if (XDConfigManager.getInstance().isRegionTypeCN) return

        AccountApiManager.getAreaCodeInfos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<List<AreaCodeInfo>>() {
                override fun onRequestSuccess(data: List<AreaCodeInfo>) {
                    LocalCacheManager.saveAreaCodeInfoListJsonStr(GsonUtils.obj2Json(data))

                }

                override fun onRequestFailure(error: NetworkError) {
                    XDLogger.w("fetchAreaCodeInfos failed: ${error.message}")
                }
            })
    }
}
