/*
 * Fallback feature: it accepts any context and starts a TapTap login with default options and the
 * context's permissions.
 */
package com.xd.sdk.account.v2.domain.auth.taptap

import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import com.xd.sdk.taptap.wrapper.model.LoginOptions

class NormalAuthFeature : IAuthFeature {

    override fun execute(authContext: AuthContext) {
        TapSDKWrapper.login(authContext.activity, authContext.permissions, LoginOptions(), authContext.callback)
    }

    override fun canHandle(authContext: AuthContext): Boolean {
        return true
    }
}
