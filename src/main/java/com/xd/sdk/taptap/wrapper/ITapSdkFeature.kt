/*
 * Declares the TapTap operations that a wrapper must provide: setup and language, login, TDID and
 * device ID lookup, web cookie clearing, anti-addiction control, event tracking, payment limit
 * checks and sharing. fetchTdid and checkPaymentLimit return RxJava Single values that callers
 * must subscribe to. Login and anti-addiction report through callbacks instead of return values.
 */
package com.xd.sdk.taptap.wrapper

import android.app.Activity
import android.content.Context
import com.xd.sdk.taptap.wrapper.model.Config
import com.xd.sdk.taptap.wrapper.model.LanguageWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions
import com.xd.sdk.taptap.wrapper.model.ShareOptions
import com.xd.sdk.taptap.wrapper.model.ShareResultCode
import io.reactivex.Single
import org.json.JSONException
import org.json.JSONObject

/**
 * tap 包装模块
 */
interface ITapSdkFeature {
    /**
     * 初始化
     */
    fun init(activity: Activity, config: Config)

    /**
     * 设置语言
     */
    fun setupLanguage(language: LanguageWrapper)

    /**
     * 登录
     */
    fun login(activity: Activity, permissions: Array<String>, options: LoginOptions, callbackWrapper: LoginCallbackWrapper)

    /**
     * 是否是 Web 登录
     */
    fun isWebLogin(activity: Activity): Boolean

    /**
     * 是否存在 TapTap 客户端
     */
    fun isTapTapInstalled(activity: Activity): Boolean

    /**
     * token 是否有效
     */
    fun isTokenActive(): Boolean

    /**
     * 获取 TDID
     */
    fun fetchTdid(timeout: Long): Single<String>

    /**
     * 获取当前 TDID
     */
    fun getCurrentTdid(): String?

    /**
     * 获取 getTapDBDeviceId
     */
    fun getTapDBDeviceId(context: Context): String?

    /**
     * 清除 Web 授权 Cookie
     */
    fun clearWebAuthCookie(context: Context)

    /**
     * Ends the current login, and nothing reports the outcome back to the caller.
     */
    fun logout()

    /**
     * Sets the listener that receives anti-addiction result codes, each with an extra map.
     */
    fun registerAntiAddictionCallback(callback: AntiAddictionCallback)

    /**
     * Starts anti-addiction checks for userId. onResult receives either a Boolean or the failure
     * wrapped in the Result.
     */
    fun startAntiAddiction(activity: Activity, userId: String, onResult: (Result<Boolean>) -> Unit)
    /**
     * Leaves anti-addiction mode, taking no arguments and returning nothing.
     */
    fun exitAntiAddiction()

    /**
     * 游戏上报用户 ID
     */
    fun trackUserId(userId: String, properties: JSONObject?)

    /**
     * 游戏上报角色信息
     */
    @Throws(JSONException::class)
    fun trackRole(roleId: String, roleName: String, roleLevel: Int, serverId: String)

    /**
     * 游戏自定义事件
     */
    fun trackEvent(eventName: String, jsonObject: JSONObject?)

    /**
     * 检查支付
     */
    fun checkPaymentLimit(activity: Activity, amount: Int): Single<Boolean>

    /**
     * 分享到指定平台
     */
    fun share(activity: Activity, options: ShareOptions): ShareResultCode
}
