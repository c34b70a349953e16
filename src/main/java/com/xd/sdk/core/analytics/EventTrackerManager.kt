/*
 * Sends each analytics call to every registered IEventTracker, in the order the trackers were
 * added. init adds a TapDB tracker only when config enables it, and addTracker appends others.
 * With no trackers, every call does nothing.
 */
package com.xd.sdk.core.analytics

import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.tracker.TapDBEventTracker
import com.xd.sdk.common.utils.XDConfigManager
import org.json.JSONException

/**
 * Description: 事件追踪管理类
 */
object EventTrackerManager {

    /**
     * The list keeps duplicates, so calling init twice registers two TapDB trackers and each event
     * is sent twice.
     */
    private val dataTrackers: MutableList<IEventTracker> = mutableListOf()

    /**
     * 初始化数据追踪对象
     */
    fun init() {
        // If any link in this config chain is null, no tracker is registered.
        XDConfigManager.getInstance().xdConfig?.tapSdkConfig?.tapDBConfig?.let {
            if (it.enable) {
                addTracker(TapDBEventTracker())
            }
        }
    }

    /**
     * 新增数据追踪对象
     * @param dataTracker IEventTracker
     */
    fun addTracker(dataTracker: IEventTracker) {
        dataTrackers.add(dataTracker)
    }

    /**
     * 设置用户ID
     * @param userId String
     */
    fun setUserId(userId: String) {
        for (dataTracker in dataTrackers) {
            dataTracker.setUserId(userId)
        }
    }

    /**
     * 追踪角色信息
     * @param roleInfo RoleInfo
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun trackRole(roleInfo: RoleInfo) {
        // A JSONException from one tracker stops the loop, so trackers after it in the list never
        // receive the role.
        for (dataTracker in dataTrackers) {
            dataTracker.trackRole(roleInfo)
        }
    }

    fun trackAchievement() {
        for (dataTracker in dataTrackers) {
            dataTracker.trackAchievement()
        }
    }

    fun trackCompletedTutorial() {
        for (dataTracker in dataTrackers) {
            dataTracker.trackCompletedTutorial()
        }
    }

    fun trackCreateRole() {
        for (dataTracker in dataTrackers) {
            dataTracker.trackCreateRole()
        }
    }

    fun trackPurchaseEvent(
        orderId: String,
        productId: String,
        revenue: String,
        currency: String,
        quantity: String
    ) {
        for (dataTracker in dataTrackers) {
            dataTracker.trackPurchaseEvent(orderId, productId, revenue, currency, quantity)
        }
    }

    /**
     * 调用事件追踪方法
     * @param eventName String
     * @param params Map<String, Any>
     */
    fun trackEvent(eventName: String, params: Map<String, Any>) {
        // params fits the interface's Map<String, Any?> because Kotlin's Map is covariant in its
        // values.
        for (dataTracker in dataTrackers) {
            dataTracker.trackEvent(eventName, params)
        }
    }

}
