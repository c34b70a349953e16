package com.xd.sdk.account.entity

import com.google.gson.annotations.SerializedName

/**
 * A third-party (or guest) sign-in result, sent as the body of the union login and of a bind, and
 * kept as JSON by AuthorizationPreferenceImpl. The three-value form carries a token and its
 * secret (or the user id); the guest form also carries the device UID.
 */
class SignInToken(
    @SerializedName("type") val loginType: Int,
    val token: String?,
    val secret: String?,
    private val code: String?,
    private val name: String?,
    private val email: String?,
    val uid: String?
) {
    constructor(type: Int, token: String?, secret: String?) : this(type, token, secret, null, null, null, null)
}
