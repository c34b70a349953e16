/*
 * Carries a nullable token and grant type as a UnionToken whose type defaults to
 * LoginEntryType.STEAM.
 */
package com.xd.sdk.account.v2.domain.model

import com.xd.sdk.common.entities.LoginEntryType

internal data class SteamUnionToken(
    override val type: Int = LoginEntryType.STEAM.type,
    val token: String?,
    val grantType: String?
) : UnionToken
