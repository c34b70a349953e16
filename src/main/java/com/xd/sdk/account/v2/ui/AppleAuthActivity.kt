package com.xd.sdk.account.v2.ui

import android.net.Uri

/**
 * Apple's sign-in page. Apple posts its answer to the SDK server's callback
 * (/api/login/v1/apple/web/callback), which sends the page on to the same path with the answer in the
 * query: code and id_token once the player signed in, or error (user_cancelled_authorize when the
 * player cancelled). Sends 0 with xdg_apple_code and xdg_apple_token, 1 on cancel, 2 with a reason.
 */
class AppleAuthActivity : WebAuthActivity() {
    override val broadcastName = "broadcast_apple_auth"

    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.path?.endsWith(CALLBACK_PATH) != true || uri.query.isNullOrEmpty()) return false
        val error = uri.getQueryParameter("error")
        when {
            error == "user_cancelled_authorize" -> sendResult(1)
            error != null -> sendResult(2, mapOf("reason" to error))
            else -> sendResult(
                0, mapOf(
                    "xdg_apple_code" to uri.getQueryParameter("code"),
                    "xdg_apple_token" to uri.getQueryParameter("id_token")
                )
            )
        }
        return true
    }

    companion object {
        private const val CALLBACK_PATH = "/api/login/v1/apple/web/callback"
    }
}
