/*
 * UnionToken whose type has no default and must be passed explicitly; each SerializedName pins the
 * Gson JSON key to the property's own name.
 */
package com.xd.sdk.account.v2.domain.model

import com.google.gson.annotations.SerializedName

internal data class TapUnionToken(
    @SerializedName("type")
    override val type: Int,
    @SerializedName("token")
    val token: String?,
    @SerializedName("secret")
    val secret: String?,
    @SerializedName("scope")
    val scope: String?,
) : UnionToken
