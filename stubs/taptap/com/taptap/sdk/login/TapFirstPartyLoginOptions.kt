// Stand-in for the TapTap SDK v4 sign-in options (the maker's SDK).
package com.taptap.sdk.login

class TapFirstPartyLoginOptions private constructor(
    val isPreApproved: Boolean,
    val phoneVerifyToken: String?,
    val preferLoginType: String?,
) {
    class Builder {
        private var isPreApproved = false
        private var phoneVerifyToken: String? = null
        private var preferLoginType: String? = null

        fun isPreApproved(preApproved: Boolean) = apply { isPreApproved = preApproved }
        fun setPhoneVerifyToken(token: String) = apply { phoneVerifyToken = token }
        fun setPreferLoginType(type: String) = apply { preferLoginType = type }
        fun build() = TapFirstPartyLoginOptions(isPreApproved, phoneVerifyToken, preferLoginType)
    }
}
