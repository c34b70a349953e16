/*
 * Exposes account functions through the ISC registry under the service name "XDAccount", and most
 * of its methods forward to the XDAccountCore, UserManager or LoginLogger singletons. Login and
 * bind look up the top activity themselves, so callers pass only an entry type and a callback.
 * Status-change methods read the callback registered on XDAccountCore and do nothing when none is
 * set.
 */
package com.xd.sdk.account.isc

import android.app.Activity

import com.xd.sdk.account.XDAccountCore
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.utils.UserManager
import com.xd.sdk.account.webkit.GetAccessTokenFunction
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.bean.XDGUser
import com.xd.sdk.common.callback.Callback
import com.xd.sdk.common.callback.XDGUserStatusChangeCallback
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.core.isc.IscMethod
import com.xd.sdk.core.isc.IscService
import com.xd.sdk.web.bridge.IWebFunction

@IscService("XDAccount")
object IscXDAccountService {

    @IscMethod("init")
    @JvmStatic
    fun init(activity: Activity, initParams: InitParams) {
        XDAccountCore.getInstance().init()
    }

    @IscMethod("getUser")
    @JvmStatic
    fun getUser(): XDGUser? {
        return XDAccountCore.getInstance().getCurrentUser()
    }

    @IscMethod("isLogin")
    @JvmStatic
    fun isLogin(): Boolean {
        // The login flag comes from UserManager, not from XDAccountCore, which supplies the user
        // object in getUser.
        return UserManager.getInstance().isLogin
    }

    /**
     * The web pages ask with the type and the callback only; the login runs on the top activity.
     */
    @IscMethod("loginByType")
    @JvmStatic
    fun loginByType(loginEntryType: LoginEntryType, callback: Callback<XDGUser>) {
        // With no top activity, the callback gets a null user and an error, and XDAccountCore is
        // not called; returning the call's Unit result ends the method.
        val activity = LifeUtil.getTopActivity()
            ?: return callback.onCallback(null, XDGError(60001, "no activity to log in"))
        // The caller's callback is passed on unchanged, so the user and error arrive exactly as
        // XDAccountCore delivers them.
        XDAccountCore.getInstance().loginByType(activity, loginEntryType, callback)
    }

    @IscMethod("getLoginLoggerEventSessionId")
    @JvmStatic
    fun getLoginLoggerEventSessionId(): String {
        return LoginLogger.getInstance().eventSessionId
    }

    @IscMethod("loginSuccessEvent")
    @JvmStatic
    fun loginSuccessEvent() {
        LoginLogger.getInstance().loginSuccess()
    }

    @IscMethod("loginFailEvent")
    @JvmStatic
    fun loginFailEvent(loginFailMsg: String) {
        LoginLogger.getInstance().loginFailed(loginFailMsg)
    }

    /**
     * 获取账号相关的 Web 方法
     */
    @IscMethod("getAccountWebFunctions")
    @JvmStatic
    fun getAccountWebFunctions(): List<IWebFunction> {
        // Each call builds a new list holding a new GetAccessTokenFunction.
        return listOf(GetAccessTokenFunction())
    }

    @IscMethod("getUserStatusChangeCallback")
    @JvmStatic
    fun getUserStatusChangeCallback(): XDGUserStatusChangeCallback? = XDAccountCore.getInstance().userStatusCallback

    /**
     * True only while a status-change callback is registered on XDAccountCore.
     */
    @IscMethod("isCallbackSet")
    @JvmStatic
    fun isCallbackSet() = XDAccountCore.getInstance().userStatusCallback != null

    /**
     * 通知未读消息状态变化
     */
    @IscMethod("onSupportUnreadMessageChanged")
    @JvmStatic
    fun onSupportUnreadMessageChanged(hasUnread: Boolean) {
        // The safe call makes this a no-op when no callback is registered; otherwise the status
        // code is chosen by hasUnread and sent with an empty message.
        XDAccountCore.getInstance().userStatusCallback?.userStatusChange(
            if (hasUnread) 5 else 4,
            ""
        )
    }

    @IscMethod("bindByType")
    @JvmStatic
    fun bindByType(loginEntryType: LoginEntryType, callback: Callback<Boolean>) {
        // As in loginByType, a missing top activity reports false with an error and skips the
        // bind.
        val activity = LifeUtil.getTopActivity()
            ?: return callback.onCallback(false, XDGError(60001, "no activity to bind"))
        // The lambda adapts the core's result to Callback<Boolean>, forwarding both values
        // unchanged.
        XDAccountCore.getInstance().bindByType(activity, loginEntryType) { isBind, xdgerror ->
            callback.onCallback(isBind, xdgerror)
        }
    }
}
