package com.xd.sdk.account.v2.ui

import android.net.Uri

/**
 * The login service's Steam page. Once the player has signed in through Steam, the service sends
 * the page to the callback_url of the request with state, token and grantType in the query (or
 * error); that URL is not loaded. Sends 0 with state, token and grantType (SteamAuthImpl checks the
 * state), 2 with a reason for an error.
 */
class SteamAuthActivity : WebAuthActivity() {
    override val broadcastName = "broadcast_steam_auth"

    override fun handleUrl(url: String): Boolean {
        val callbackUrl = Uri.parse(intent.getStringExtra(EXTRA_BUNDLE_URL) ?: return false)
            .getQueryParameter("callback_url") ?: return false
        if (!url.startsWith(callbackUrl)) return false
        val uri = Uri.parse(url)
        val error = uri.getQueryParameter("error")
        if (error != null) {
            sendResult(2, mapOf("reason" to error))
        } else {
            sendResult(
                0, mapOf(
                    "state" to uri.getQueryParameter("state"),
                    "token" to uri.getQueryParameter("token"),
                    "grantType" to uri.getQueryParameter("grantType")
                )
            )
        }
        return true
    }
}
