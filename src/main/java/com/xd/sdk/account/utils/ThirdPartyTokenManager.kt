/*
 * Keeps the current Facebook access token refreshed about once a day and reports whether a
 * third-party login token is still active. updateThirdPlatformToken compares a cached timestamp
 * with the clock and, once a day has passed, goes through updateThirdPlatformTokenWithCallback,
 * which only refreshes Facebook. isTokenActiveWithType picks a check by login type: the TapTap
 * wrapper, the Facebook SDK, or a Twitter method looked up through IscServiceManager. Unsupported
 * types and checks that throw answer true. Facebook failures reach the optional callback as an
 * XDGError.
 */
package com.xd.sdk.account.utils

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.entities.LoginEntryType
import com.xd.sdk.common.global.GlobalUserStore
import com.xd.sdk.common.utils.LocalCacheManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscServiceManager
import com.xd.sdk.taptap.wrapper.TapSDKWrapper

internal object ThirdPartyTokenManager {
    fun updateThirdPlatformToken() {
        // Without a current XD user the method returns at once, so the timestamp is neither set
        // nor checked.
        GlobalUserStore.getCurrentXDUser() ?: return
        val lastUpdateTime = LocalCacheManager.getLastUpdateTokenTime()
        val currentTime = System.currentTimeMillis()
        // A zero timestamp means none was stored yet, so the first call only records the time and
        // the first refresh waits a full day.
        if (lastUpdateTime == 0L) {
            LocalCacheManager.setUpdateTokenTime(currentTime)
        } else if (currentTime - lastUpdateTime > 24 * 60 * 60 * 1000) {
            // The threshold is 86,400,000 ms; with last update 1,000 and now 86,401,001 the
            // difference is 86,400,001 and a refresh starts. For an active token the timestamp is
            // written only when the asynchronous refresh calls back.
            updateThirdPlatformTokenWithCallback {
                // 刷新成功及失败后，均更新本地时间戳，防止持续访问SDK
                LocalCacheManager.setUpdateTokenTime(currentTime)
            }
        }
    }

    fun isTokenActiveWithType(loginEntryType: LoginEntryType): Boolean {
        return when (loginEntryType) {
            LoginEntryType.TAP_TAP -> {
                TapSDKWrapper.isTokenActive()
            }
            LoginEntryType.FACEBOOK -> {
                try {
                    val ret = AccessToken.isCurrentAccessTokenActive()
                    ret
                } catch (e: Throwable) {
                    XDLogger.e("check Facebook token active error: ${e.message}")
                    // A check that throws is reported as active rather than inactive.
                    true
                }
            }
            LoginEntryType.TWITTER -> {
                try {
                    // Any Throwable from the service lookup, the call or the cast to Boolean lands
                    // in the catch below and yields true.
                    val xdThirdLoginService = IscServiceManager.getService("XDThirdLogin")
                    val ret = xdThirdLoginService.getMethod("isTwitterTokenActive")
                        .call() as Boolean
                    ret
                } catch (e: Throwable) {
                    XDLogger.e("check Twitter token active error: ${e.message}")
                    true
                }
            }
            else -> {
                XDLogger.w("${loginEntryType.name} type is unsupported to check currently on Native SDK, default is true")
                true
            }
        }
    }

    /**
     * Only Facebook is refreshed. The callback gets null on success or an XDGError otherwise, and
     * a null callback just drops the result.
     */
    fun updateThirdPlatformTokenWithCallback(callback: ((error: XDGError?) -> Unit)? = null) {
        updateFacebookToken(callback)
    }

    /**
     * Returns null when there is no current Facebook token or reading it throws; otherwise it
     * returns a two-entry map of token and user ID.
     */
    fun getFBTokenValueMap(): Map<String, String>? {
        return try {
            return AccessToken.getCurrentAccessToken()?.let {
                mapOf("access_token" to it.token, "userID" to it.userId)
            }
        } catch (e: Throwable) {
            XDLogger.w("getFBToken error: ${e.message}")
            null
        }
    }

    private fun updateFacebookToken(callback: ((error: XDGError?) -> Unit)?) {
        try {
            // An inactive token is not refreshed and gets error 60003 at once, synchronously.
            if (AccessToken.isCurrentAccessTokenActive()) {
                AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                        XDLogger.i("refresh FB token OnTokenRefreshed")
                        callback?.invoke(null)
                    }

                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                        XDLogger.e("refresh FB token OnTokenRefreshFailed: ${exception?.message}")
                        // Refresh failures share code 60001 with the exceptions caught below.
                        callback?.invoke(
                            XDGError(
                                60001,
                                exception?.message ?: "refresh facebook token failed, unknown error"
                            )
                        )
                    }
                })
            } else {
                XDLogger.w("Facebook token is not active")
                callback?.invoke(XDGError(60003,"Facebook token is not active"))
            }
        } catch (e: Throwable) {
            XDLogger.w("updateFacebookToken error: ${e.message}")
            // Exceptions thrown synchronously by the Facebook calls arrive here, so the callback
            // is invoked exactly once on each path.
            callback?.invoke(
                XDGError(
                    60001,
                    e.message ?: "update facebook token failed, unknown error"
                )
            )
        }
    }
}
