/*
 * Runs the Ali one-key phone sign-in through the "XDThirdLoginCN" ISC service before TapTap login,
 * but only in the CN region with web login and an available environment. Every outcome of that
 * service either starts TapTapSDK login with the context's callback or reports Cancel, so the
 * result flows back to the same listener. A token is passed into the TapTap login options. A
 * missing token leads to a plain login or a confirmation dialog, depending on post-auth. Switch
 * requests and service errors are logged and fall back to a TapTap login.
 */
package com.xd.sdk.account.v2.domain.auth.taptap

import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.callback.IGetOneKeySignInTokenCallback
import com.xd.sdk.account.callback.SwitchType
import com.xd.sdk.account.ui.TapTapSignInConfirmDialogFragment
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscException
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.taptap.wrapper.LoginResult
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions

class AliPhoneAuthFeature : IAuthFeature {
    /**
     * The conditions short-circuit left to right, so the environment probe through the ISC service
     * runs only in the CN region with web login.
     */
    override fun canHandle(authContext: AuthContext): Boolean {
        return XDConfigManager.getInstance().isRegionTypeCN
                && TapSDKWrapper.isWebLogin(authContext.activity)
                && IAuthFeature.isAliPhoneAuthEnvAvailable()
    }

    override fun execute(authContext: AuthContext) {
        getAliPhoneAuthToken(authContext)
    }

    private fun getAliPhoneAuthToken(authContext: AuthContext) {
        try {
            // If the service lookup or method call throws IscException, the catch below logs
            // "sso_fail" and starts a default TapTap login instead.
            val thirdLoginCNService = IscServiceManager.getService("XDThirdLoginCN")
            thirdLoginCNService.getMethod("startAliOneKeySignIn")
                .call(
                    authContext.activity, authContext.permissions,
                    object : IGetOneKeySignInTokenCallback {
                        override fun onTokenResult(token: String?, extras: String?, permissionArray: Array<out String>?) {
                            handleTokenResult(authContext, token, extras, permissionArray)
                        }

                        override fun onLoginCancel() {
                            authContext.callback.onLoginResult(LoginResult.Cancel)
                        }

                        // The log tag records which page the user switched to. The login is then
                        // restarted with switchType.type as the preferred login type, keeping the
                        // original permissions and callback.
                        override fun onLoginSwitch(switchType: SwitchType) {
                            authContext.apply {
                                val tag = when (switchType) {
                                    is SwitchType.Switch2Email -> "sso_email"
                                    is SwitchType.Switch2Phone -> "sso_phone"
                                }
                                LoginLogger.getInstance().continueTapTapWebLoginPage(tag, null)
                                TapSDKWrapper.login(
                                    activity, permissions, LoginOptions(preferLoginType = switchType.type), callback
                                )
                            }
                        }
                    })
        } catch (e: IscException) {
            val msg = "get ali phone auth token error: $e"
            XDLogger.w(msg)
            LoginLogger.getInstance().continueTapTapWebLoginPage("sso_fail", msg)
            TapSDKWrapper.login(authContext.activity, authContext.permissions, LoginOptions(), authContext.callback)
        }
    }

    /**
     * A null or empty token means the one-key sign-in produced nothing usable. Any non-empty token
     * is forwarded into the TapTap login.
     */
    private fun handleTokenResult(authContext: AuthContext, token: String?, extras: String?, permissionArray: Array<out String>?) {
        // The token is printed only when debug logging is enabled.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.i("onTokenResult: $token, extras: $extras, permissions: ${permissionArray?.contentToString()}")
        }
        when {
            token.isNullOrEmpty() -> {
                LoginLogger.getInstance().continueTapTapWebLoginPage("sso_fail", extras)
                // With post-auth on, a plain login runs with the permissions the service returned,
                // or with the context's permissions when that array is null.
                if (IAuthFeature.isTapTapPostAuthEnable()) {
                    TapSDKWrapper.login(
                        authContext.activity, permissionArray ?: authContext.permissions, LoginOptions(), authContext.callback
                    )
                } else {
                    // With post-auth off, the user must confirm first. Confirming logs in with the
                    // permissions picked in the dialog; cancelling reports LoginResult.Cancel.
                    TapTapSignInConfirmDialogFragment.newInstance(object : TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener {
                        override fun onOneKeySignIn(permissionArray: Array<out String>) {
                            TapSDKWrapper.login(
                                authContext.activity, permissionArray, LoginOptions(true), authContext.callback
                            )
                        }

                        override fun onSignInCancel() {
                            authContext.callback.onLoginResult(LoginResult.Cancel)
                        }
                    }).let {
                        // The dialog is shown only if this instance is not already added.
                        if (!it.isAdded) {
                            it.show(authContext.activity.fragmentManager, "TapTapSignInConfirmDialogFragment")
                        }
                    }
                }
            }

            else -> {
                LoginLogger.getInstance().continueTapTapWebLoginPage("sso_success", extras)
                // The first LoginOptions argument is the negation of post-auth. For example, with
                // post-auth enabled this passes false together with the token.
                TapSDKWrapper.login(
                    authContext.activity, permissionArray ?: authContext.permissions,
                    LoginOptions(!IAuthFeature.isTapTapPostAuthEnable(), token),
                    authContext.callback
                )
            }
        }
    }
}
