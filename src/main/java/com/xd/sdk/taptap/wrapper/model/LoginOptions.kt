/*
 * Login parameters, defaulting to not pre-approved with no token or preferred type.
 */
package com.xd.sdk.taptap.wrapper.model

data class LoginOptions(
        val isPreApproved: Boolean = false,
        val phoneVerifyToken: String? = null,
        val preferLoginType: String? = null,
)
