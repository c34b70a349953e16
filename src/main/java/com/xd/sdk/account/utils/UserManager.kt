/*
 * Holds an app-wide login flag in a lazily created singleton and carries out logout cleanup.
 * logout first, for API calls only, logs the logout, shows a toast and notifies the status
 * callback. It then clears agreement state when a user and activity exist, clears the global user
 * store, the authorization token and the TapTap session, and exits compliance only if the flag was
 * still set.
 */
package com.xd.sdk.account.utils

import android.app.Activity
import android.content.Context
import com.xd.sdk.account.XDAccountCore
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.impl.TDSXDGAuthorizationComponent
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.AgreementManager
import com.xd.sdk.common.utils.Res
import com.xd.sdk.common.utils.ToastUtils
import com.xd.sdk.taptap.wrapper.TapSDKWrapper

class UserManager {
    var isLogin: Boolean = false
        private set

    fun setUserLogin(isLogin: Boolean) {
        this.isLogin = isLogin
    }

    companion object {
        /**
         * SYNCHRONIZED lazy init creates the single instance once even when threads race on the
         * first access.
         */
        private val sharedInstance: UserManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UserManager() }

        fun getInstance(): UserManager = sharedInstance

        // 登出接口，isFromApiCall为true时记录登出日志、弹出提示并通知用户状态变化
        fun logout(activity: Activity?, logoutType: String?, isFromApiCall: Boolean = false) {
            if (isFromApiCall) {
                LoginLogger.getInstance().logout(logoutType)
                activity?.let {
                    val context: Context = it
                    ToastUtils.showShort(context, Res.getStringValue(context, "tds_logout"))
                }
                XDAccountCore.getInstance().userStatusCallback?.userStatusChange(0, "")
            }

            // The current user is read before GlobalUserStore.logout() runs below, and the
            // agreement clear needs both a user and a non-null activity.
            GlobalUserStore.getCurrentXDUser()?.let {
                activity?.let {
                    AgreementManager.getInstance().clear(it) {
                        if (isFromApiCall) {
                            // This second notification comes from the clear's completion lambda
                            // and only for API calls.
                            XDAccountCore.getInstance().userStatusCallback?.userStatusChange(3, "")
                        }
                    }
                }
            }
            GlobalUserStore.logout()
            TDSXDGAuthorizationComponent.INSTANCE.clearToken()
            TapSDKWrapper.logout()

            // The flag must be read before the next line resets it; swapping the two would always
            // skip the compliance exit.
            if (UserManager.getInstance().isLogin) {
                TapComplianceHelper.exit()
            }
            UserManager.getInstance().setUserLogin(false)
        }
    }
}
