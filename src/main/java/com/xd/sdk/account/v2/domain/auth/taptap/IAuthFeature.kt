/*
 * Defines the contract that TapTapAuthImpl walks in order: canHandle selects a feature and execute
 * starts it. The shared checks used by several features live here.
 */
package com.xd.sdk.account.v2.domain.auth.taptap

import com.xd.sdk.account.utils.TapOneKeySignInHelper
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.isc.IscException
import com.xd.sdk.core.isc.IscServiceManager

interface IAuthFeature {
    fun canHandle(authContext: AuthContext): Boolean
    fun execute(authContext: AuthContext)

    companion object {

        // This is true when the config flag is set or only basic-info permission is requested. A
        // null config counts as false for the flag.
        fun isTapTapPostAuthEnable(): Boolean {
            return XDConfigManager.getInstance().xdConfig?.enableTapPostAuth == true
                    || TapOneKeySignInHelper.isSingleBasicInfoPermission()
        }

        // Any IscException from the lookup or the call is logged and treated as unavailable.
        fun isAliPhoneAuthEnvAvailable(): Boolean {
            return try {
                val thirdLoginCNService =
                    IscServiceManager.getService("XDThirdLoginCN")
                thirdLoginCNService.getMethod("isEnvAvailable").call() as Boolean
            } catch (e: IscException) {
                XDLogger.w("get ali phone auth current process available error: $e")
                false
            }
        }
    }
}
