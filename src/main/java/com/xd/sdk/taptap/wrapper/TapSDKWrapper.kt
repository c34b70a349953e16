/*
 * A single shared facade that forwards login, anti-addiction, tracking, sharing, device-id and
 * payment-limit calls to one ITapSdkFeature implementation, which is chosen on first use by
 * probing the classpath. Call init before trackUserId, because trackUserId reads the themisOAIDKey
 * that init stores; before init that key is null and no tdid is added. The sandbox and cloud
 * checks read only a system property and the device model, and never touch the implementation.
 */
package com.xd.sdk.taptap.wrapper

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.xd.sdk.taptap.wrapper.impl.TapSdk3Impl
import com.xd.sdk.taptap.wrapper.impl.TapSdk4Impl
import com.xd.sdk.taptap.wrapper.model.Config
import com.xd.sdk.taptap.wrapper.model.LanguageWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions
import com.xd.sdk.taptap.wrapper.model.ShareOptions
import com.xd.sdk.taptap.wrapper.model.ShareResultCode
import io.reactivex.Single
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object TapSDKWrapper {
    const val IGNORE_KEY = "be_ignore"
    // 当Themis的OAID称不为默认值且不是IGNORE_KEY，默认在trackUserId()方法中添加当前的tdid
    private var themisOAIDKey: String? = null

    // 大版本需要检测到底使用的是 v4 还是 v3，有不同的实现
    private val impl: ITapSdkFeature by lazy {
        // If Class.forName finds com.tds.common.TapCommon, the v3 implementation is used; if the
        // lookup throws, getOrDefault returns the v4 one. The default argument is evaluated before
        // the call, so a TapSdk4Impl is constructed in both cases.
        runCatching<ITapSdkFeature> {
            Class.forName("com.tds.common.TapCommon")
            TapSdk3Impl()
        }.getOrDefault(TapSdk4Impl())
    }

    fun init(activity: Activity, config: Config) {
        impl.init(activity, config)
        // The key is stored only after impl.init returns, so an exception thrown there leaves the
        // previous key in place.
        themisOAIDKey = config.themisOAIDKey
    }

    fun setupLanguage(language: LanguageWrapper) {
        impl.setupLanguage(language)
    }

    fun isRunInSandbox(): Boolean {
        // Only the presence of the property matters; any value, even an empty one, counts as
        // running in the sandbox.
        val result = System.getProperties().get("flag_running_in_sandbox")
        Log.i("XDLogger", "isRunInSandbox result: $result")
        return result != null
    }

    fun isRunInCloud(): Boolean {
        val result = Build.MODEL
        Log.i("XDLogger", "isRunInCloud result: $result")
        // This is a case-insensitive substring match on the device model: a model of
        // "TapTap-Cloud" lowercases to "taptap-cloud" and returns true.
        return result.lowercase(Locale.getDefault()).contains("taptap")
    }

    fun login(
        activity: Activity,
        permissions: Array<out String>,
        options: LoginOptions,
        callbackWrapper: LoginCallbackWrapper
    ) {
        // The spread copies the Array<out String> vararg into a new Array<String> for impl.login.
        return impl.login(activity, arrayOf(*permissions), options, callbackWrapper)
    }

    fun logout() {
        impl.logout()
    }

    fun isTokenActive(): Boolean {
        return impl.isTokenActive()
    }

    fun getTapDBDeviceId(context: Context): String? {
        return impl.getTapDBDeviceId(context)
    }

    fun trackUserId(userId: String, properties: JSONObject? = null) {
        val currentTdid = getCurrentTdid()
        // The tdid is added only when the key is set, is neither "device_id4" nor "be_ignore", and
        // the current tdid is non-blank. For example, key "oaid" with tdid "abc" adds
        // {"oaid":"abc"}.
        val couldAddCurrentTdid =
            !themisOAIDKey.isNullOrEmpty() && themisOAIDKey != DEFAULT_TDID_KEY && themisOAIDKey != IGNORE_KEY && null != currentTdid && currentTdid.isNotBlank()
        // A caller-supplied JSONObject is written into directly, so the caller's object gains the
        // tdid entry.
        val trackProperties = properties ?: JSONObject()
        if (couldAddCurrentTdid) {
            try {
                themisOAIDKey?.let { trackProperties.put(it, currentTdid) }
            } catch (error: Throwable) {
                // A failed put is only logged, and the user id is still tracked without the tdid.
                Log.w("XDLogger", "put tdid error: ${error.message}")
            }
        }
        impl.trackUserId(userId, trackProperties)
    }

    @Throws(JSONException::class)
    fun trackRole(roleId: String, roleName: String, roleLevel: Int, serverId: String) {
        impl.trackRole(roleId, roleName, roleLevel, serverId)
    }

    fun trackEvent(eventName: String, jsonObject: JSONObject? = null) {
        impl.trackEvent(eventName, jsonObject)
    }

    fun registerAntiAddictionCallback(callback: AntiAddictionCallback) {
        return impl.registerAntiAddictionCallback(callback)
    }


    fun startAntiAddiction(
        activity: Activity,
        userId: String,
        onResult: (Result<Boolean>) -> Unit
    ) {
        impl.startAntiAddiction(activity, userId, onResult)
    }

    fun exitAntiAddiction() {
        impl.exitAntiAddiction()
    }

    fun isWebLogin(activity: Activity): Boolean {
        return impl.isWebLogin(activity)
    }

    fun clearWebAuthCookie(context: Context) {
        impl.clearWebAuthCookie(context)
    }

    fun share(activity: Activity, options: ShareOptions): ShareResultCode {
        return impl.share(activity, options)
    }

    fun isAppInstalled(activity: Activity): Boolean {
        return impl.isTapTapInstalled(activity)
    }

    fun fetchTdid(timeout: Long): Single<String> {
        return impl.fetchTdid(timeout)
    }

    fun getCurrentTdid(): String? {
        return impl.getCurrentTdid()
    }

    fun checkPaymentLimit(activity: Activity, amount: Int): Single<Boolean> {
        return impl.checkPaymentLimit(activity, amount)
    }

    /**
     * If themisOAIDKey equals this value, trackUserId does not add the tdid.
     */
    const val DEFAULT_TDID_KEY = "device_id4"
    const val DEFAULT_TIME_OUT = 5000L
}
