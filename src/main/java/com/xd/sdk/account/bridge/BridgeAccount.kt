/*
 * Declares the engine-facing account service registered under the name "XDGBridgeAccount".
 * @BridgeMethod names each callable entry and @BridgeParam labels the arguments. Activity and
 * IBridgeCallback arguments carry no @BridgeParam. Results from methods with a callback arrive
 * through IBridgeCallback; the open and logout methods return nothing.
 */
package com.xd.sdk.account.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService
import org.json.JSONObject

/**
 * 账号模块桥接接口
 * 桥接服务名: XDGBridgeAccount
 */
@BridgeService("XDGBridgeAccount")
interface BridgeAccount : IBridgeService {

    /**
     * The callback is the only argument; it receives every later status change.
     */
    @BridgeMethod("addUserStatusChangeCallback")
    fun addUserStatusChangeCallback(callback: IBridgeCallback?)

    /**
     * The login type name is labelled "loginType".
     */
    @BridgeMethod("loginByType")
    fun loginByType(
        activity: Activity?,
        @BridgeParam("loginType") loginType: String?,
        callback: IBridgeCallback?
    )

    /**
     * Takes only the Activity and reports no result.
     */
    @BridgeMethod("logout")
    fun logout(activity: Activity?)

    @BridgeMethod("openUserCenter")
    fun openUserCenter(activity: Activity?)

    /**
     * The role data is labelled "openUserDashboard", the same as the method name, not
     * "paramsJson".
     */
    @BridgeMethod("openUserDashboard")
    fun openUserDashboard(
        activity: Activity?,
        @BridgeParam("openUserDashboard") paramsJson: JSONObject?
    )

    @BridgeMethod("openAccountDeletion")
    fun openAccountDeletion(activity: Activity?)

    /**
     * The login type name is labelled "bindByType", not "loginTypeName".
     */
    @BridgeMethod("bindByType")
    fun bindByType(
        activity: Activity?,
        @BridgeParam("bindByType") loginTypeName: String?,
        callback: IBridgeCallback?
    )

    /**
     * Role data is labelled "openCustomerService", while path and params keep their own labels.
     * params is a raw JSON string, not a JSONObject.
     */
    @BridgeMethod("openCustomerService")
    fun openCustomerService(
        activity: Activity?,
        @BridgeParam("openCustomerService") roleInfoJson: JSONObject?,
        @BridgeParam("path") path: String?,
        @BridgeParam("params") paramsJsonStr: String?
    )

    /**
     * 同步登录并获取 session token
     * @param callback 回调函数，接收 JSON 格式的登录结果
     */
    @BridgeMethod("loginSync")
    fun loginSync(callback: IBridgeCallback?)

    /**
     * 更新第三方平台 token 并通过回调返回结果
     * @param callback 回调函数，接收 JSON 格式的结果
     */
    @BridgeMethod("updateThirdPlatformTokenWithCallback")
    fun updateThirdPlatformTokenWithCallback(callback: IBridgeCallback?)

    /**
     * 判断指定登录类型的 token 是否有效
     * @param loginTypeName 登录类型名称
     * @param callback 回调函数，接收 JSON 格式的结果
     */
    @BridgeMethod("isTokenActiveWithType")
    fun isTokenActiveWithType(
        @BridgeParam("isTokenActiveWithType") loginTypeName: String?,
        callback: IBridgeCallback?
    )

}
