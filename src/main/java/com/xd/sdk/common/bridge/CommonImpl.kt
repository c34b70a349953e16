/*
 * Translates calls from a bridge caller, whose arguments arrive as nullable Activity, JSONObject
 * or JSON text, into XDGCommon calls, and turns results into JSON strings through GsonUtils. Most
 * instance methods check inputs first: a null activity or empty required string is logged or
 * reported through the callback as a success false plus message map, and XDGCommon is not called.
 * JSON fields use opt getters, so missing keys fall back to defaults instead of throwing.
 */
package com.xd.sdk.common.bridge

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.data.model.PackageType
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.net.CommonParameterManager
import com.xd.sdk.common.tracker.aliyun.CommonLogger
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDGBHelper
import com.xd.sdk.common.utils.XDLogger
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

class CommonImpl : Common {
    override fun initSDK(
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: ((resultJson: String) -> Unit)?
    ) {
        XDLogger.i(TAG, "initSDK")
        // Without an activity the caller still gets one callback, {success:false, message}, and
        // initialization is skipped.
        if (activity == null) {
            callback?.invoke(GsonUtils.obj2Json(mapOf("success" to false, "message" to "activity is null")))
            return
        }
        val builder = InitParams.Builder()
        // A null paramsJson leaves the builder untouched, so builder defaults are used; optInt
        // gives 0 and optString an empty string for a missing key.
        paramsJson?.run {
            builder.setLanguage(optInt("lang"))
            builder.setChannelName(optString("channel"))
            val packageType = optString("packageType")
            // The text is matched against each PackageType value; one matching none, including the
            // empty string from a missing key, sets nothing and only logs a warning.
            PackageType.values().run {
                firstOrNull { it.value == packageType }
            }?.run {
                builder.setPackageType(this) } ?: XDLogger.w("$TAG, unsupported packageType: $packageType")
            optJSONObject("dbProperties")?.let {
                builder.setDBProperties(it)
            }
        }
        // The SDK's (success, message) result is forwarded as one JSON object shaped like the
        // null-activity error.
        XDGCommon.initSDK(activity, builder.build()) { success, message ->
            callback?.invoke(
                GsonUtils.obj2Json(
                    mapOf(
                        "success" to success,
                        "message" to message
                    )
                )
            )
        }
    }

    override fun setLanguage(langType: Int) {
        XDGCommon.setLanguage(langType)
    }

    @Throws(JSONException::class)
    override fun trackRole(paramsJson: JSONObject?) {
        val bean = RoleInfo.newBuilder().run {
            // With null paramsJson no setter runs, yet an empty RoleInfo is still built and
            // tracked.
            paramsJson?.let {
                setServerId(it.optString("serverId"))
                setRoleId(it.optString("roleId"))
                setRoleName(it.optString("roleName"))
                setRoleLevel(it.optInt("roleLevel"))
                setExtra(it.optString("extra"))
            }
            build()
        }
        XDGCommon.trackRole(bean)
    }

    override fun customerId(customerId: String?) {
        // Null and empty ids are only logged, since there is no callback to report them.
        if (customerId.isNullOrEmpty()) XDLogger.e("setAFCustomerId failed: customerId is null or empty")
        else XDGCommon.setAFCustomerId(customerId)
    }

    override fun trackEvent(eventName: String?, propertiesJsonStr: String?) {
        if (eventName.isNullOrEmpty()) XDLogger.e("trackEvent failed: eventName is null or empty")
        else {
            var eventData: Map<String, Any>?
            if (propertiesJsonStr.isNullOrEmpty()) {
                eventData = null
            } else {
                val type = object : TypeToken<Map<String, Any>>() {}.type
                // A parse failure is caught and logged, and eventData becomes null, so the event
                // is still tracked without properties.
                runCatching {
                    GsonUtils.getGson().fromJson(propertiesJsonStr, type) as Map<String, Any>
                }.onFailure {
                    XDLogger.w("trackEventWithProperties no properties send due to error: ${it.message}")
                }.getOrDefault(null).also { eventData = it }
            }
            XDGCommon.trackEvent(eventName, eventData)
        }
    }

    override fun storeReview(activity: Activity?) {
        activity?.let {
            XDGCommon.storeReview(it)
        } ?: XDLogger.e("storeReview failed: activity is null")
    }

    override fun preloadWebPage(activity: Activity?, url: String?) {
        activity?.let {
            XDGCommon.preloadWebPage(activity, url)
        } ?: XDLogger.e("preloadWebPage failed: activity is null")
    }

    override fun openWebPage(
        activity: Activity?,
        url: String?,
        callback: ((resultJson: String) -> Unit)?
    ) {
        // A null activity skips the url check and replies with the activity error; an empty url
        // replies with its own error.
        activity?.run {
            if (url.isNullOrEmpty()) {
                callback?.invoke(GsonUtils.obj2Json(mapOf("success" to false, "message" to "url is null or empty")))
            } else {
                // Each web page action is forwarded as {actionType, actionData}, a different shape
                // from the {success, message} error replies.
                XDGCommon.openWebPage(this, url) { actionType, actionData ->
                    callback?.invoke(GsonUtils.obj2Json(mapOf("actionType" to actionType, "actionData" to actionData)))
                }
            }
        } ?: callback?.invoke(GsonUtils.obj2Json(mapOf("success" to false, "message" to "activity is null")))
    }

    companion object {
        private const val TAG = "BridgeCommon"

        @JvmStatic
        fun isInitialized() = XDGCommon.isInitialized()

        @JvmStatic
        fun isCN() = XDConfigManager.getInstance().isRegionTypeCN

        /**
         * The timestamp is multiplied by 1000, e.g. 12 becomes 12000; a null result from the
         * parameter manager becomes an empty string.
         */
        @JvmStatic
        fun buildRequestUrlString(url: String, timestamp: Long) =
            CommonParameterManager.getInstance().buildNewRequestUrlString(
                url,
                timestamp * 1000
            ) ?: ""

        @JvmStatic
        fun setTargetCountryOrRegion(countryOrRegion: String) {
                XDLogger.i(TAG, "BridgeCommon call setTargetCountryOrRegion: $countryOrRegion")
                EnvHelper.setTargetCountryOrRegion(countryOrRegion)
        }

        @JvmStatic
        fun disableAgreementUI() {
            XDLogger.i(TAG, "BridgeCommon call disableAgreementUI")
            EnvHelper.setAgreementUIEnable(false)
        }

        @JvmStatic
        fun setGameActivity(activity: Activity?) {
            XDLogger.i(TAG, "BridgeCommon call setGameActivity")
            // Exceptions thrown while setting the activity or handling the launch uri are
            // swallowed by runCatching.
            runCatching {
                activity?.let {
                    XDGBHelper.getInstance().setGameActivity(activity)
                }
                // Only the scheme and host of the launching intent's data uri are passed on;
                // without a uri nothing happens.
                activity?.intent?.data?.let {
                    CommonLogger.instance.onHandleUrl(it.scheme, it.host)
                }
            }
        }

        @JvmStatic
        fun getTapSDKConfig(): String {
            // A missing xdConfig or tapSdkConfig yields {"tapsdk": ""} rather than null.
            return GsonUtils.obj2Json(
                mapOf(
                    "tapsdk" to (XDConfigManager.getInstance().xdConfig?.tapSdkConfig ?: "")
                )
            )
        }

        @JvmStatic
        fun getPackageType() = XDConfigManager.getInstance().initPackageType.value
    }
}
