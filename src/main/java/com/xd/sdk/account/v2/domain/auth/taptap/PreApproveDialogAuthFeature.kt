/*
 * In the CN region with post-auth off, this shows a sign-in confirmation dialog when the Ali phone
 * flow cannot run. Confirming starts TapTap login with the dialog's permissions; cancelling
 * reports LoginResult.Cancel through the context callback.
 */
package com.xd.sdk.account.v2.domain.auth.taptap

import com.xd.sdk.account.ui.TapTapSignInConfirmDialogFragment
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.taptap.wrapper.LoginResult
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions

class PreApproveDialogAuthFeature : IAuthFeature {
    /**
     * It matches when web login is unavailable or the Ali probe fails. For example, web login true
     * with the probe false matches here. With post-auth on, it never matches and NormalAuthFeature
     * runs instead.
     */
    override fun canHandle(authContext: AuthContext): Boolean {
        return XDConfigManager.getInstance().isRegionTypeCN
                && !IAuthFeature.isTapTapPostAuthEnable()
                && (!TapSDKWrapper.isWebLogin(authContext.activity) || !IAuthFeature.isAliPhoneAuthEnvAvailable())
    }

    override fun execute(authContext: AuthContext) {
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
            if (!it.isAdded) {
                it.show(authContext.activity.fragmentManager, "TapTapSignInConfirmDialogFragment")
            }
        }
    }
}
