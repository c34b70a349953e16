/*
 * Sends the same set of tracker calls to Firebase Analytics, turning each into a named event with
 * an optional Bundle of parameters. No state is kept: every method looks up the FirebaseAnalytics
 * instance for the application returned by LifeUtil.getApp() and logs one event inside its own try
 * block. Failures are swallowed, and most methods log them as warnings. trackEvent is the generic
 * path that converts an arbitrary map into Bundle entries by runtime type.
 */
package com.xd.thrid.track

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.IEventTracker
import java.io.Serializable

internal class FirebaseEventTracker : IEventTracker {

    override fun setUserId(userId: String) {
        try {
            FirebaseAnalytics.getInstance(LifeUtil.getApp())
                .logEvent("tds_user_with_id", null)
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics setUserId failed: ${throwable.message}")
        }
    }

    override fun trackRole(roleInfo: RoleInfo) {
        try {
            // The role level is converted to Long and stored under the key "level".
            FirebaseAnalytics.getInstance(LifeUtil.getApp()).logEvent("level_up",  Bundle().apply {
                putLong("level", roleInfo.roleLevel.toLong())
            })
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics trackRole failed: ${throwable.message}")
        }
    }

    override fun trackAchievement() {
        try {
            FirebaseAnalytics.getInstance(LifeUtil.getApp())
                .logEvent("tds_archivement", null)
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics trackAchievement failed: ${throwable.message}")
        }
    }

    override fun trackCompletedTutorial() {
        try {
            FirebaseAnalytics.getInstance(LifeUtil.getApp())
                .logEvent("tutorial_complete", null)
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics trackCompletedTutorial failed: ${throwable.message}")
        }
    }

    override fun trackCreateRole() {
        try {
            FirebaseAnalytics.getInstance(LifeUtil.getApp())
                .logEvent("tds_create_role", null)
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics trackCreateRole failed: ${throwable.message}")
        }
    }

    override fun trackPurchaseEvent(
        orderId: String,
        productId: String,
        revenue: String,
        currency: String,
        quantity: String
    ) {
        try {
            // Every purchase field, including price and quantity, goes into the Bundle as a string
            // rather than a number.
            FirebaseAnalytics.getInstance(LifeUtil.getApp()).logEvent(FirebaseAnalytics.Event.PURCHASE, Bundle().apply {
                putString("transaction_id", orderId)
                putString("item_id", productId)
                putString("price", revenue)
                putString("currency", currency)
                putString("quantity", quantity)
            })
        } catch (throwable: Throwable) {

        }
    }

    override fun trackEvent(eventName: String, params: Map<String, Any?>) {
        try {
            FirebaseAnalytics.getInstance(LifeUtil.getApp()).logEvent(eventName, Bundle().apply {
                // Each entry is placed according to its runtime type. An entry whose value matches
                // none of the types, including a null value, is left out of the Bundle and only
                // logged.
                for ((key, value) in params) {
                    // Branch order matters: String, Int, Long, Float, Double and Boolean are all
                    // Serializable too, so they are matched first to keep their typed put. Any
                    // other Serializable value, such as an ArrayList, is stored with
                    // putSerializable. For example, {"level": 3, "vip": true} yields
                    // putInt("level", 3) and putBoolean("vip", true).
                    when (value) {
                        is String -> putString(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Float -> putFloat(key, value)
                        is Double -> putDouble(key, value)
                        is Boolean -> putBoolean(key, value)
                        is Serializable -> putSerializable(key, value)
                        else -> XDLogger.w("Unsupported value type: $value")
                    }
                }
            })
        } catch (throwable: Throwable) {
            XDLogger.w("FirebaseAnalytics trackEvent failed: ${throwable.message}")
        }
    }

}
