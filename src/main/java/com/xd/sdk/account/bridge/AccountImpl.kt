/*
 * Adapts the XDGAccount login, binding, account-page and token calls to a bridge where results go
 * back as JSON strings built by GsonUtils.obj2Json. Each instance method first checks its Activity
 * or login-type argument. It then turns loosely typed input (type names, JSONObject role data, a
 * JSON params string) into SDK types before delegating to XDGAccount, ThirdPartyTokenManager or
 * AccountApiManager. The class holds no fields, so calls do not depend on each other's order. The
 * companion object offers synchronous calls that return strings directly instead of using
 * callbacks.
 */
package com.xd.sdk.account.bridge

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.xd.sdk.account.XDGAccount
import com.xd.sdk.account.entity.TapSessionToken
import com.xd.sdk.account.utils.AccountApiManager
import com.xd.sdk.account.utils.LoginEntriesHelper
import com.xd.sdk.account.utils.ThirdPartyTokenManager
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.net.CommonParameterManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * 账号模块桥接实现类
 * 实现 Account 接口中定义的方法
 */
internal class AccountImpl : Account {

    /**
     * Each status change reaches the caller as {"code":…,"message":…}. A null callback is only
     * logged, and nothing is registered with XDGAccount.
     */
    override fun addUserStatusChangeCallback(callback: ((String) -> Unit)?) {
        if (callback == null) {
            XDLogger.e("addUserStatusChangeCallback failed: callback is null")
            return
        }

        XDGAccount.addUserStatusChangeCallback { code, errorMsg ->
            // 使用 obj2Json 将回调参数序列化为 JSON
            val paramsJson = GsonUtils.obj2Json(mapOf(
                "code" to code,
                "message" to errorMsg
            ))
            callback(paramsJson)
        }
    }

    /**
     * The callback gets JSON with either a "user" key or an "error" key. Only null is rejected up
     * front; an empty loginType goes on to the lookup and ends in the onFailure branch if the
     * lookup throws.
     */
    override fun loginByType(activity: Activity?, loginType: String?, callback: ((String) -> Unit)?) {
        if (activity == null || loginType == null) {
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to mapOf(
                    "code" to 60020,
                    "msg" to "activity or loginTypeName is null"
                )
            )))
            return
        }

        // runCatching wraps only the name-to-enum lookup. An exception thrown by
        // XDGAccount.loginByType inside onSuccess is not caught here.
        runCatching {
            LoginEntriesHelper.getLoginTypeForLogin(loginType)
        }.onSuccess { loginTypeEnum ->
            XDGAccount.loginByType(activity, loginTypeEnum) { user, error ->
                if (error != null) {
                    // Here the error is the XDGError object, serialized by Gson. The null-argument
                    // branch above instead builds a plain map with "code" and "msg" keys.
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to error)))
                } else {
                    // 使用 obj2Json 将对象序列化为 JSON
                    callback?.invoke(GsonUtils.obj2Json(mapOf("user" to user)))
                }
            }
        }.onFailure { e ->
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to XDGError(60020, "loginTypeName is invalid: ${e.message}")
            )))
        }
    }

    /**
     * With no callback, a null activity can only be logged.
     */
    override fun logout(activity: Activity?) {
        if (activity == null) {
            XDLogger.e("logout failed: activity is null")
            return
        }
        XDGAccount.logout(activity)
    }

    override fun openUserCenter(activity: Activity?) {
        if (activity == null) {
            XDLogger.e("openUserCenter failed: activity is null")
            return
        }
        XDGAccount.openUserCenter(activity)
    }

    /**
     * When paramsJson is null, a RoleInfo is still built with no setters called and passed on.
     */
    override fun openUserDashboard(activity: Activity?, paramsJson: JSONObject?) {
        if (activity == null) {
            XDLogger.e("openUserDashboard failed: activity is null")
            return
        }

        // paramsJson 格式: {"serverId":"服务器ID","roleId":"角色ID","roleName":"角色名称","roleLevel":角色等级,"extra":"额外信息"}
        val roleInfoBuilder = RoleInfo.newBuilder()
        if (paramsJson != null) {
            roleInfoBuilder.setServerId(paramsJson.optString("serverId"))
            roleInfoBuilder.setRoleId(paramsJson.optString("roleId"))
            roleInfoBuilder.setRoleName(paramsJson.optString("roleName"))
            // optString gives "" and optInt gives 0 for missing keys. optInt also coerces numeric
            // strings, so "roleLevel":"7" becomes 7.
            roleInfoBuilder.setRoleLevel(paramsJson.optInt("roleLevel"))
            roleInfoBuilder.setExtra(paramsJson.optString("extra"))
        }
        XDGAccount.openUserDashboard(activity, roleInfoBuilder.build())
    }

    override fun openAccountDeletion(activity: Activity?) {
        if (activity == null) {
            XDLogger.e("openAccountDeletion failed: activity is null")
            return
        }
        XDGAccount.openAccountDeletion(activity)
    }

    /**
     * Unlike loginByType, an empty name is rejected here as well as null. On success the callback
     * gets {"success":<boolean from XDGAccount>}.
     */
    override fun bindByType(activity: Activity?, loginTypeName: String?, callback: ((String) -> Unit)?) {
        if (activity == null || loginTypeName.isNullOrEmpty()) {
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to mapOf(
                    "code" to 60020,
                    "msg" to "activity or loginTypeName is null"
                )
            )))
            return
        }

        runCatching {
            LoginEntriesHelper.getLoginTypeForLogin(loginTypeName)
        }.onSuccess { loginTypeEnum ->
            XDGAccount.bindByType(activity, loginTypeEnum) { success, error ->
                if (error != null) {
                    callback?.invoke(GsonUtils.obj2Json(mapOf("error" to error)))
                } else {
                    // 使用 obj2Json 将对象序列化为 JSON
                    callback?.invoke(GsonUtils.obj2Json(mapOf("success" to success)))
                }
            }
        }.onFailure { e ->
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to XDGError(60020, "loginTypeName is invalid: ${e.message}")
            )))
        }
    }

    /**
     * Role data is read the same way as in openUserDashboard: missing keys become "" or 0.
     */
    override fun openCustomerService(activity: Activity?, roleInfoJson: JSONObject?, path: String?, paramsJsonStr: String?) {
        if (activity == null) {
            XDLogger.e("openCustomerService failed: activity is null")
            return
        }

        // roleInfoJson 格式: {"serverId":"服务器ID","roleId":"角色ID","roleName":"角色名称","roleLevel":角色等级,"extra":"额外信息"}
        val roleInfoBuilder = RoleInfo.newBuilder()
        if (roleInfoJson != null) {
            roleInfoBuilder.setServerId(roleInfoJson.optString("serverId"))
            roleInfoBuilder.setRoleId(roleInfoJson.optString("roleId"))
            roleInfoBuilder.setRoleName(roleInfoJson.optString("roleName"))
            roleInfoBuilder.setRoleLevel(roleInfoJson.optInt("roleLevel"))
            roleInfoBuilder.setExtra(roleInfoJson.optString("extra"))
        }
        val roleInfo = roleInfoBuilder.build()

        // paramsJsonStr 格式: {"key1":"value1","key2":"value2"}，需要解析为 Map<String, Any>
        val params: Map<String, Any>? = paramsJsonStr?.let {
            runCatching {
                GsonUtils.getGson().fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
            }.getOrNull()
        }

        // path is forwarded unchanged and may be null.
        XDGAccount.openCustomerService(activity, roleInfo, path, params)
    }

    /**
     * The token request runs on the RxJava IO scheduler and the callback fires on the Android main
     * thread. Success sends only {"sessionToken":…}, with no "success" key. Failure sends
     * {"success":false,"code":-1,"errorMsg":…}.
     */
    override fun loginSync(callback: ((String) -> Unit)?) {
        XDLogger.i("AccountService", "loginSync called")

        AccountApiManager.getTapSessionToken()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<TapSessionToken>() {
                override fun onRequestSuccess(data: TapSessionToken) {
                    // 使用 obj2Json 将对象序列化为 JSON
                    callback?.invoke(GsonUtils.obj2Json(mapOf("sessionToken" to data.sessionToken)))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // The network error's message and its detailMsg are combined into one string
                    // for the caller.
                    val errorMsg = "fetch tap session token failed: ${networkError.message}, detail: ${networkError.detailMsg}"
                    callback?.invoke(GsonUtils.obj2Json(mapOf(
                        "success" to false,
                        "code" to -1,
                        "errorMsg" to errorMsg,
                    )))
                }
            })
    }

    /**
     * With a null callback the token update still runs and its result is discarded.
     */
    override fun updateThirdPlatformTokenWithCallback(callback: ((String) -> Unit)?) {
        XDLogger.i("AccountService", "updateThirdPlatformTokenWithCallback called")
        ThirdPartyTokenManager.updateThirdPlatformTokenWithCallback { error ->
            if (callback != null) {
                // 使用 obj2Json 将对象序列化为 JSON
                val result = mutableMapOf<String, Any>("success" to (error == null))
                if (error != null) {
                    // The error's detailDebugMsg is what the caller sees as "errorMsg".
                    result["error"] = mapOf("code" to error.code, "errorMsg" to error.detailDebugMsg)
                }
                callback.invoke(GsonUtils.obj2Json(result))
            }
        }
    }

    /**
     * On a valid name, "success" carries whether the token is active, not whether the call worked.
     * Errors put "success":false inside the "error" block rather than at the top level.
     */
    override fun isTokenActiveWithType(loginTypeName: String?, callback: ((String) -> Unit)?) {
        XDLogger.i("AccountService", "isTokenActiveWithType called with loginTypeName: $loginTypeName")

        if (loginTypeName.isNullOrEmpty()) {
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to mapOf(
                    "success" to false,
                    "code" to 60020,
                    "errorMsg" to "loginTypeName is null or empty"
                )
            )))
            return
        }

        // The lookup can throw for an unknown name. That failure gets an error block with success
        // false, code 60020 and the exception text, so the callback still fires.
        runCatching {
            LoginEntriesHelper.getLoginTypeForLogin(loginTypeName)
        }.onSuccess { loginTypeEnum ->
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "success" to ThirdPartyTokenManager.isTokenActiveWithType(loginTypeEnum)
            )))
        }.onFailure { e ->
            callback?.invoke(GsonUtils.obj2Json(mapOf(
                "error" to mapOf(
                    "success" to false,
                    "code" to 60020,
                    "errorMsg" to "loginTypeName is invalid: ${e.message}"
                )
            )))
        }
    }

    companion object {

        @JvmStatic
        fun getCurrentUser(): String {
            // When there is no current user the result is an empty string, not JSON.
            return XDGAccount.getCurrentUser()?.let { GsonUtils.obj2Json(it) } ?: ""
        }

        @JvmStatic
        fun getFacebookToken(): String {
            // When no Facebook token map is available, the caller gets an error JSON with code
            // 60001 instead.
            return GsonUtils.obj2Json(ThirdPartyTokenManager.getFBTokenValueMap() ?: mapOf("error" to mapOf("code" to 60001, "errorMsg" to "error get Facebook token.")))
        }

        @JvmStatic
        fun getRequestAuthorizationHeaderString(url: String, httpMethod: String, timestamp: Long): String {
            // The timestamp is multiplied by 1000 before being passed on, so 12 becomes 12000. A
            // null header becomes "".
            return CommonParameterManager.getInstance().getRequestAuthorizationHeaderString(url, httpMethod, timestamp * 1000) ?: ""
        }
    }

}
