/*
 * Decides whether login, payment and session exit go through the anti-addiction checks of
 * TapSDKWrapper, and only in the CN region; elsewhere startup reports success at once,
 * checkPaymentEnable emits true, and registerCallback and exit do nothing. startup stores the
 * login callback in loginProcessComplianceResult and starts the wrapper flow. The callback set by
 * registerCallback sends each code to handleComplianceResult, which turns it into success or a
 * failure with a reason string. sendLoginProcessComplianceResult calls the stored callback once,
 * clears it and logs the outcome, so a later code finds no pending login.
 */
package com.xd.sdk.account.utils

import android.app.Activity
import com.xd.sdk.account.analytics.LoginLogger
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.widget.XDCommonDialog
import com.xd.sdk.taptap.wrapper.AntiAddictionCode
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import io.reactivex.Single

object TapComplianceHelper {
    /**
     * Pending login callback: set by startup and cleared on the first result sent. While it is
     * null, SwitchAccount and Exited log the current user out instead of failing a login.
     */
    private var loginProcessComplianceResult: ((Result<Boolean>) -> Unit)? = null

    fun registerCallback() {
        if (!XDConfigManager.getInstance().isRegionTypeCN) return

        TapSDKWrapper.registerAntiAddictionCallback { code, extra ->
            handleComplianceResult(code, extra)
        }
    }

    fun startup(activity: Activity?, userId: String, complianceResult: (Result<Boolean>) -> Unit) {
        if (!XDConfigManager.getInstance().isRegionTypeCN) {
            complianceResult(Result.success(true))
            return
        }

        // A null activity fails the login right away, before the startup is logged or the callback
        // is stored.
        activity ?: return complianceResult(Result.failure(LoginException.ThirdPartyAuthException("activity is null")))
        LoginLogger.getInstance().loginAntiAddictionStartup()
        // Stored before the flow starts, so any code that comes back through
        // handleComplianceResult can reach it.
        loginProcessComplianceResult = complianceResult
        TapSDKWrapper.startAntiAddiction(activity,userId, complianceResult)
    }

    fun exit() {
        if (!XDConfigManager.getInstance().isRegionTypeCN) return
        TapSDKWrapper.exitAntiAddiction()
    }

    fun checkPaymentEnable(activity: Activity, amount: Int): Single<Boolean> {
        // The limit check runs only when the region is CN and the anti config has both enable and
        // purchaseCheck set; in every other case a Single of true is returned.
        if (XDConfigManager.getInstance().isRegionTypeCN && XDConfigManager.getInstance().getAntiConfig().enable && XDConfigManager.getInstance().getAntiConfig().purchaseCheck) {
            XDLogger.i("check payment enable, amount: $amount")
            return TapSDKWrapper.checkPaymentLimit(activity, amount)
        }
        return Single.just(true)
    }

    private fun handleComplianceResult(code: AntiAddictionCode, extras: Map<String, Any>?) {
        XDLogger.i("onComplianceResult code: $code, extra: $extras")
        when(code) {
            is AntiAddictionCode.LoginSuccess -> {
                sendLoginProcessComplianceResult(Result.success(true), code.code, extras)
            }
            is AntiAddictionCode.AgeLimit -> {
                val antiConfig = XDConfigManager.getInstance().getAntiConfig()
                val topActivity = LifeUtil.getTopActivity()
                val fragmentManager = topActivity?.fragmentManager
                // With no top activity or fragment manager, nothing is sent, and any stored login
                // callback stays pending.
                if (fragmentManager == null) return

                // Each dialog text uses its config value unless it is null or empty, in which case
                // the built-in text is used.
                val title = antiConfig.ageLimitTitle?.takeIf { it.isNotEmpty() } ?: "游戏健康提醒"
                val content = antiConfig.ageLimitContent?.takeIf { it.isNotEmpty() } ?: "您当前年龄<font color=\"#FF8156\"><b>未达到游戏适龄标准</b></font>。根据中国《未成年人网络保护条例》及相关法律法规，未达到游戏适龄标准的未成年人无法访问或体验对应游戏。"
                val confirmText =  antiConfig.ageLimitConfirm?.takeIf { it.isNotEmpty() } ?: "返回登录界面"
                // The confirm action and the third lambda both send the same age_limit failure;
                // the third lambda also returns false.
                XDCommonDialog.newInstance(title, content, true, "", confirmText, {
                    sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("age_limit")), code.code, extras)
                }, null, {
                    sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("age_limit")), code.code, extras)
                    false
                }).show(fragmentManager, "XDCommonDialog")
            }
            is AntiAddictionCode.RealNameStop -> {
                sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("real_name_stop")), code.code, extras)
            }
            is AntiAddictionCode.SwitchAccount -> {
                run {
                    // No pending login means the code concerns a live session, so the user is
                    // logged out through the top activity; if there is none, nothing happens.
                    if (loginProcessComplianceResult == null) {
                        val context = LifeUtil.getTopActivity()
                        context?.let {
                            UserManager.logout(it, "SWITCH_ACCOUNT", true)
                        }
                    } else {
                        sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("switch_account")), code.code, extras)
                    }
                }
            }
            is AntiAddictionCode.Exited -> {
                run {
                    if (loginProcessComplianceResult == null) {
                        val context = LifeUtil.getTopActivity()
                        context?.let {
                            UserManager.logout(it, "COMPLIANCE_EXIT", true)
                        }
                    } else {
                        sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("exited")), code.code, extras)
                    }
                }
            }
            is AntiAddictionCode.InvalidClientOrNetworkError -> {
                sendLoginProcessComplianceResult(Result.failure(LoginException.ThirdPartyAuthException("invalid_client_or_network_error")), code.code, extras)
            }
            is AntiAddictionCode.DurationLimit -> {
            }
            is AntiAddictionCode.PeriodRestrict -> {

            }
            is AntiAddictionCode.Unknown -> {

            }
            else -> {}
        }
    }

    private fun sendLoginProcessComplianceResult(result: Result<Any?>, code: Int, extras: Map<String, Any>?) {
        // The callback is cleared right after it is called, so at most one result reaches each
        // startup.
        loginProcessComplianceResult?.invoke(result as Result<Boolean>)
        loginProcessComplianceResult = null
        // A success is logged with empty message fields. A failure is logged with the exception
        // message, or "Unknown error" if it has none, plus extras as JSON, which is null when
        // extras is null.
        if (result.isSuccess) {
            LoginLogger.getInstance().loginAntiAddictionResult(code, "", "")
        }
        val throwable = result.exceptionOrNull()
        if (throwable != null) {
            val errMsg = throwable.message
            LoginLogger.getInstance().loginAntiAddictionResult(code, errMsg ?: "Unknown error", extras?.let {
                GsonUtils.obj2Json(it)
            })
        }
    }
}
