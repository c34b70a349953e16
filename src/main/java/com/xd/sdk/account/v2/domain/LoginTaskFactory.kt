/*
 * Maps a login entry type to the AuthTask that performs it. Each call returns a new instance, so
 * emitter state is never shared between two login attempts.
 */
package com.xd.sdk.account.v2.domain

import com.xd.sdk.account.v2.base.AuthTask
import com.xd.sdk.account.v2.domain.auth.AppleAuthImpl
import com.xd.sdk.account.v2.domain.auth.SteamAuthImpl
import com.xd.sdk.account.v2.domain.auth.TapTapAuthImpl
import com.xd.sdk.common.entities.LoginEntryType

object LoginTaskFactory {

    /**
     * Only TAP_TAP, STEAM and APPLE are accepted; any other type throws IllegalArgumentException.
     */
    fun createAuthTask(loginEntryType: LoginEntryType): AuthTask {
        return when (loginEntryType) {
            LoginEntryType.TAP_TAP -> TapTapAuthImpl()
            LoginEntryType.STEAM -> SteamAuthImpl()
            LoginEntryType.APPLE -> AppleAuthImpl()
            else -> throw IllegalArgumentException("unsupported login entry type: $loginEntryType")
        }
    }
}
