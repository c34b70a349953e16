package com.xd.sdk.core.analytics

import com.xd.sdk.common.entities.RoleInfo
import org.json.JSONException

/**
 * Description: 事件追踪总接口
 */
interface IEventTracker {

    /**
     * 设置用户ID
     * @param userId String
     */
    fun setUserId(userId: String)

    /**
     * 角色追踪
     * @param roleInfo RoleInfo
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun trackRole(roleInfo: RoleInfo)

    /**
     * 成就
     */
    fun trackAchievement()

    /**
     * EventTrackerManager forwards these no-argument events to every registered tracker in the
     * order the trackers were added.
     */
    fun trackCompletedTutorial()

    /**
     * trackRole and trackEvent accept null, so implementations must handle null even though the
     * manager passes non-null values.
     */
    fun trackCreateRole()

    /**
     * 购买事件追踪
     * @param orderId String
     * @param productId String
     * @param revenue String
     * @param currency String
     * @param quantity String
     */
    fun trackPurchaseEvent(orderId: String, productId: String, revenue: String, currency: String,
                           quantity: String)

    /**
     * 事件追踪
     * @param eventName String
     * @param params Map<String, Any>?
     */
    fun trackEvent(eventName: String, params: Map<String, Any?>)
}
