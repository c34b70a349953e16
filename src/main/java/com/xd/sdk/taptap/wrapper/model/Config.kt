/*
 * Immutable settings bundle for the wrapper, where every property has a default, so callers name
 * only the values they set and derive variants with copy().
 */
package com.xd.sdk.taptap.wrapper.model

import org.json.JSONObject

/**
 * copy() reuses the same deviceLoginProperties instance, so changing that JSONObject affects every
 * copy.
 */
data class Config(
        val xdClientId: String = "",
        val clientId: String = "",
        val clientToken: String = "",
        val serverUrl: String = "",
        val isCn: Boolean = true,
        val dbEnable: Boolean = true,
        val dbGameVersion: String = "",
        val dbGameChannel: String = "",
        val deviceLoginProperties: JSONObject? = null,
        val enableLog: Boolean = false,
        val antiEnable: Boolean = true,
        val antiUseAgeRange: Boolean = false,
        val antiShowSwitchAccount: Boolean = true,
        val languageWrapper: LanguageWrapper = LanguageWrapper.AUTO,
        val themisOAIDKey: String = "",
        val tdidTimeout: Long = 0L,
        val oAIDCert: String = "",
)
