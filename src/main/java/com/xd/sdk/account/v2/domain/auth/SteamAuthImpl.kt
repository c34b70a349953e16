/*
 * Runs Steam login by opening SteamAuthActivity on the login URL and turning a local broadcast
 * into a UnionToken. Before opening, it appends the client and app ids, an auth type, a random
 * state and a callback URL. On subscription it stores the emitter in resultEmitter, parses the URL
 * and registers a receiver bound to the generated state, then starts the activity. The receiver
 * unregisters itself on the first broadcast. It accepts a success only when the state matches and
 * a non-empty token is present.
 */
package com.xd.sdk.account.v2.domain.auth

import android.app.Fragment
import android.content.Intent
import android.net.Uri

import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.model.LoginException
import com.xd.sdk.account.v2.domain.model.SteamUnionToken
import com.xd.sdk.account.v2.domain.model.UnionToken
import com.xd.sdk.account.v2.ui.SteamAuthActivity
import com.xd.sdk.common.entities.LoginEntryType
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

import java.util.Locale
import java.util.UUID

class SteamAuthImpl : AuthTask {
    /**
     * Shared between authorize and the receiver, which completes whichever emitter was stored
     * last.
     */
    private var resultEmitter: SingleEmitter<UnionToken>? = null

    override fun authorize(fragment: Fragment): Single<UnionToken> {
        return Single.create { emitter ->
            resultEmitter = emitter
            val steamAuthUrl = getSteamAuthUrl()
            var urlUri: Uri? = null
            try {
                // A parse failure errors the Single and returns before any receiver is registered.
                urlUri = Uri.parse(steamAuthUrl)
            } catch (e: Exception) {
                emitter.onError(
                    LoginException.ThirdPartyAuthException(
                        "parse steam authorization url error, please check."
                    )
                )
                return@create
            }
            // A fresh UUID is made for each attempt, so a broadcast carrying an earlier attempt's
            // state is rejected as a mismatch.
            val randomStateSignature = UUID.randomUUID().toString()
            listenAuthResult(randomStateSignature)
            val urlBuilder = urlUri?.buildUpon()
            val config = XDConfigManager.getInstance().xdConfig
            // Without a config the client_id and app_id parameters are left out.
            if (config != null) {
                urlBuilder?.appendQueryParameter("client_id", config.clientId)
                urlBuilder?.appendQueryParameter("app_id", config.appId)
            }
            // Locale.US keeps the lower-casing independent of the device language.
            urlBuilder?.appendQueryParameter(
                "auth_type",
                LoginEntryType.STEAM.getName().lowercase(Locale.US)
            )
            urlBuilder?.appendQueryParameter("state", randomStateSignature)
            urlBuilder?.appendQueryParameter(
                "callback_url", "https://api.login-service.example/v1/auth/steam/callback"
            )
            val authUrl = urlBuilder?.build().toString()
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("Steam authorization url: $authUrl")
            }
            fragment.activity?.let { activity ->
                val intent = Intent(activity, SteamAuthActivity::class.java)
                intent.putExtra("extra_bundle_url", authUrl)
                activity.startActivity(intent)
            }
        }
    }

    private fun listenAuthResult(expectedStateSignature: String) {
        val localBroadcastManager = SimpleLocalBroadcastManager.getBroadCastManager(
            "broadcast_steam_auth"
        )
        // Removes any receiver left from an earlier attempt before registering one bound to the
        // new state.
        localBroadcastManager.unRegisterReceiver()

        // result code 0: authorized, 1: cancelled, anything else: failed
        localBroadcastManager.registerReceiver { resultCode, params ->
            localBroadcastManager.unRegisterReceiver()
            // The receiver has already unregistered, so every branch below ends this registration
            // after one broadcast.
            when (resultCode) {
                0 -> {
                    // A success with no params fails instead of building a token.
                    if (params == null) {
                        resultEmitter?.safeOnError(
                            LoginException.ThirdPartyAuthException("Steam login params is empty.")
                        )
                        return@registerReceiver
                    }
                    try {
                        val actualStateSignature = params["state"] as? String
                        // A missing or non-String state reads as null and counts as a mismatch.
                        if (expectedStateSignature != actualStateSignature) {
                            resultEmitter?.safeOnError(
                                LoginException.ThirdPartyAuthException("Steam login state is not match.")
                            )
                            return@registerReceiver
                        }
                        val token = params["token"] as? String
                        // The token must be non-empty, while grantType may be null.
                        if (!token.isNullOrEmpty()) {
                            val grantType = params["grantType"] as? String
                            resultEmitter?.safeOnSuccess(
                                SteamUnionToken(
                                    token = token,
                                    grantType = grantType
                                )
                            )
                        } else {
                            resultEmitter?.safeOnError(
                                LoginException.ThirdPartyAuthException("Steam login token is empty.")
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception thrown while reading params becomes an auth error that
                        // carries its message.
                        resultEmitter?.safeOnError(
                            LoginException.ThirdPartyAuthException(
                                "Steam login on receive error: " + e.message
                            )
                        )
                    }
                }
                1 -> {
                    resultEmitter?.safeOnError(LoginException.CancelException())
                }
                else -> {
                    // When no String reason is sent, the error text falls back to "invalid
                    // result".
                    val reason = params?.get("reason") as? String
                    resultEmitter?.safeOnError(
                        LoginException.ThirdPartyAuthException(
                            reason ?: "invalid result"
                        )
                    )
                }
            }
        }
    }

    /**
     * Calls getByRegionType with no region argument and applies host replacement; authorize then
     * appends all query parameters.
     */
    private fun getSteamAuthUrl(): String {
        return HostManager.getReplacedHost(
            ApiEndpoint.LOGIN.getByRegionType()
        )
    }

    /**
     * SteamAuthActivity is started with startActivity, so outcomes come through the broadcast and
     * not through here.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ignore
    }
}
