// Stand-in for the TapTap SDK v4 sign-in state (the maker's sign-in service, which can't be
// reached): the current account, kept in SharedPreferences until logout. A sign-in makes a plain
// local account for this device (see TapTapFirstPartyLogin).
package com.taptap.sdk.login

import com.taptap.sdk.core.TapTapSdk
import java.util.UUID

object TapTapLogin {
    private const val KEY_MAC_KEY = "account_mac_key"
    private const val KEY_SCOPES = "account_scopes"

    fun getCurrentTapAccount(): TapTapAccount? {
        val prefs = TapTapSdk.prefs() ?: return null
        val macKey = prefs.getString(KEY_MAC_KEY, null) ?: return null
        val scopes = prefs.getString(KEY_SCOPES, "").orEmpty().split(",").filter { it.isNotEmpty() }.toSet()
        return TapTapAccount(AccessToken(TapTapSdk.localId("account_kid"), macKey, scopes))
    }

    fun logout() {
        TapTapSdk.prefs()?.edit()?.remove(KEY_MAC_KEY)?.remove(KEY_SCOPES)?.apply()
    }

    /** Signs this device's account in with the asked scopes: a new token key each time. */
    internal fun signIn(permissions: Array<out String>): TapTapAccount? {
        val prefs = TapTapSdk.prefs() ?: return null
        prefs.edit()
            .putString(KEY_MAC_KEY, UUID.randomUUID().toString().replace("-", ""))
            .putString(KEY_SCOPES, permissions.joinToString(","))
            .commit()
        return getCurrentTapAccount()
    }
}
