/*
 * Runs Sign in with Apple by opening AppleAuthActivity on an Apple authorize URL and turning a
 * local broadcast into a UnionToken. authorize first resets and registers the broadcast receiver.
 * On subscription it stores the emitter in resultEmitter and builds the URL from the config's
 * Apple service id and the region's redirect host. The receiver reads that shared field, so a
 * result reaches whichever subscription set it last. Results arrive only through the broadcast,
 * which is why handleActivityResult does nothing.
 */
package com.xd.sdk.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent

import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.model.AppleUnionToken
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.ui.AppleAuthActivity
import com.xd.sdk.common.base.RegionType
import com.xd.sdk.common.net.HostManager
import com.xd.sdk.common.net.config.ApiEndpoint
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.utils.safeOnError
import com.xd.sdk.common.utils.safeOnSuccess

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class AppleAuthImpl : AuthTask {
    /**
     * Set on each subscription and read by the broadcast receiver; while it is null, a received
     * broadcast emits nothing.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        // Runs when authorize is called, not when the Single is subscribed, so the receiver is in
        // place before the activity opens.
        listenAuthResult()
        return Single.create { emitter ->
            resultEmitter = emitter
            val authUrl = getAppleAuthUrl()
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("Apple authorization url: $authUrl")
            }
            // The URL is null when the service id is missing or encoding fails, and the Single
            // then fails instead of opening a page.
            if (authUrl.isNullOrEmpty()) {
                emitter.safeOnError(
                    LoginException.ThirdPartyAuthException(
                        "parse apple authorization url error, please check."
                    )
                )
            } else {
                fragment.activity?.let { activity ->
                    val intent = Intent(activity, AppleAuthActivity::class.java)
                    intent.putExtra("extra_bundle_url", authUrl)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ignore
    }

    private fun listenAuthResult() {
        val localBroadcastManager = SimpleLocalBroadcastManager.getBroadCastManager(
            "broadcast_apple_auth"
        )
        // Removes any receiver left registered by an earlier call before adding this one.
        localBroadcastManager.unRegisterReceiver()

        // result code 0: authorized, 1: cancelled, anything else: failed
        localBroadcastManager.registerReceiver { resultCode, params ->
            when (resultCode) {
                0 -> {
                    // A value that is absent or not a String becomes null in the token.
                    val code = params?.get("xdg_apple_code") as? String
                    val token = params?.get("xdg_apple_token") as? String
                    resultEmitter?.safeOnSuccess(
                        AppleUnionToken(
                            token = token,
                            code = code
                        )
                    )
                }
                1 -> {
                    resultEmitter?.safeOnError(LoginException.CancelException())
                }
                else -> {
                    val reason = params?.get("reason") as? String
                    resultEmitter?.safeOnError(
                        LoginException.ThirdPartyAuthException(reason ?: "invalid result")
                    )
                }
            }
            // Unregisters after handling, so each registration serves a single result.
            localBroadcastManager.unRegisterReceiver()
        }
    }

    private fun getAppleAuthUrl(): String? {
        val config = XDConfigManager.getInstance().xdConfig
        // Without a config the host is empty, and the redirect URI is only the path.
        val host = config?.let { getHost(it.getRegionType()) } ?: ""
        val appleServiceId = config?.appleConfig?.serviceId ?: ""
        if (appleServiceId.isEmpty()) {
            XDLogger.e("getAppleAuthUrl error, appleServiceId is empty")
            return null
        }

        return try {
            val encodedRedirectUri =
                URLEncoder.encode("$host/api/login/v1/apple/web/callback", "utf-8")
            val encodedClientId = URLEncoder.encode(appleServiceId, "utf-8")
            val encodedResponseType = URLEncoder.encode("code id_token", "utf-8")
            val encodedScope = URLEncoder.encode("name email", "utf-8")

            "https://appleid.apple.com/auth/authorize?" +
                    "client_id=$encodedClientId" +
                    "&redirect_uri=$encodedRedirectUri" +
                    "&response_type=$encodedResponseType" +
                    "&response_mode=form_post" +
                    "&scope=$encodedScope"
        } catch (e: UnsupportedEncodingException) {
            // This is reached only if the "utf-8" charset name is rejected.
            XDLogger.e("getAppleAuthUrl error, $e")
            null
        }
    }

    private fun getHost(regionType: RegionType): String {
        // Takes the region's redirect endpoint and passes it through HostManager's host
        // replacement.
        return HostManager.getReplacedHost(ApiEndpoint.REDIRECT_URI.getByRegionType(regionType))
    }
}
