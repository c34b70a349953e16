/*
 * Forwards analytics calls to TapSDKWrapper and uses the config in XDConfigManager to decide how
 * users are identified. When tapDBConfig.trackOnRoleId is on, trackRole identifies the user by
 * role id. Otherwise setUserId identifies the user by account id. In both cases the config's
 * deviceLoginProperties are passed along. Create-role, tutorial and purchase calls do nothing, and
 * most wrapper calls catch any Throwable and log it as a warning.
 */
package com.xd.sdk.common.tracker

import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.IEventTracker
import com.xd.sdk.taptap.wrapper.TapSDKWrapper
import org.json.JSONObject

class TapDBEventTracker : IEventTracker {

    override fun trackCreateRole() {
        // do noting
    }

    override fun trackCompletedTutorial() {
        // do noting
    }

    override fun setUserId(userId: String) {
        val tapDBConfig = XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig
        // When trackOnRoleId is on, trackRole does the identification, so the account id is
        // skipped here; a missing config counts as off.
        if (tapDBConfig?.trackOnRoleId == true) {
            XDLogger.w("trackUser skip trackOnRoleId is true")
            return
        }
        if (userId.isEmpty()) {
            XDLogger.w("trackUser skip userId is empty")
            return
        }
        try {
            val properties = XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig?.deviceLoginProperties
            XDLogger.i("trackUser with Properties: $properties")
            TapSDKWrapper.trackUserId(userId, properties)
        } catch (ex:Throwable){
            XDLogger.w("setUserId failed: ${ex.message}")
        }

    }

    override fun trackRole(roleInfo: RoleInfo) {
        val tapDBConfig = XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig
        if (tapDBConfig?.trackOnRoleId == true) {
            try {
                val roleId = roleInfo.roleId
                // A null or empty roleId skips only the identification; the role itself is still
                // reported below.
                if (!roleId.isNullOrEmpty()) {
                    val properties = XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig?.deviceLoginProperties
                    XDLogger.i("track Role User with Properties: $properties")
                    TapSDKWrapper.trackUserId(roleId, properties)
                }else{
                    XDLogger.w("trackRole skip roleId, cause it is empty")
                }
            }catch(ex:Throwable){
                XDLogger.w("trackRole setUserId failed: ${ex.message}")
            }
        }

        // This runs whether or not trackOnRoleId is set, and null role fields are sent as empty
        // strings.
        TapSDKWrapper.trackRole(
            roleInfo.roleId ?: "",
            roleInfo.roleName ?: "",
            roleInfo.roleLevel,
            roleInfo.serverId ?: ""
        )
    }

    override fun trackPurchaseEvent(
        orderId: String,
        productId: String,
        revenue: String,
        currency: String,
        quantity: String
    ) {
        // do noting
    }

    override fun trackAchievement() {
        try {
            TapSDKWrapper.trackEvent("tds_archivement")
        }catch(ex:Throwable){
            XDLogger.w("trackAchievement failed: ${ex.message}")
        }

    }

    override fun trackEvent(eventName: String, params: Map<String, Any?>){
        try {
            // An empty map sends null rather than an empty JSON object; otherwise JSONObject's map
            // constructor converts the values.
            TapSDKWrapper.trackEvent(eventName, if (params.isEmpty()) null else JSONObject(params))
        }catch(ex:Throwable){
            XDLogger.w("trackEvent failed: ${ex.message}")
        }

    }
}
