/*
 * Sends game and purchase events to the AppsFlyer SDK, which is configured once when the tracker
 * is built. The constructor initializes the shared AppsFlyerLib instance with the dev key and
 * starts it. Every tracking method then maps its arguments to an AppsFlyer event name and value
 * map and goes through the private logEvent. logEvent catches its own throwables and logs them as
 * warnings, so no tracking call lets an SDK failure escape, whether or not it has its own try
 * block. The tracker holds no fields; all state lives in the AppsFlyerLib singleton.
 */
package com.xd.thrid.track

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.xd.sdk.common.entities.RoleInfo
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.LifeUtil
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.IEventTracker

internal class AppsflyerEventTracker(context: Context, devKey: String): IEventTracker {

    /**
     * A failure during setup is only logged. The object is still built, and later calls still go
     * through logEvent.
     */
    init {
        try {
            // The conversion listener and SDK debug logging are enabled only when debug logging is
            // on. Otherwise null is passed and no conversion callbacks are logged.
            val callback = if(EnvHelper.isLogDebuggable()) {
                AppsFlyerLib.getInstance().setDebugLog(true)
                object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                        XDLogger.d("Appsflyer -> onConversionDataSuccess: ${conversionData?.toString()}")
                    }

                    override fun onConversionDataFail(errorMsg: String?) {
                        XDLogger.d("Appsflyer -> onConversionDataFail: $errorMsg")
                    }

                    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                        XDLogger.d("Appsflyer -> onAppOpenAttribution: ${attributionData?.toString()}")
                    }

                    override fun onAttributionFailure(errorMsg: String?) {
                        XDLogger.d("Appsflyer -> onAttributionFailure: $errorMsg")
                    }
                }
            } else null

            // init receives the application context rather than the one passed in, and it runs
            // before start, as the SDK expects.
            AppsFlyerLib.getInstance().init(devKey, callback, context.applicationContext)
            AppsFlyerLib.getInstance().start(context)
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer init failed: ${throwable.message}")
        }
    }

    override fun setUserId(userId: String) {
        try {
            logEvent("tds_user_with_id", emptyMap<String, Any?>() )
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer setUserId failed: ${throwable.message}")
        }
    }

    override fun trackRole(roleInfo: RoleInfo) {
        try {
            // Each role update becomes an af_level_achieved event carrying only the role level; no
            // other RoleInfo field is sent.
            logEvent("af_level_achieved", mapOf("af_level" to roleInfo.roleLevel))
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer trackLevelUpdate failed: ${throwable.message}")
        }
    }

    override fun trackAchievement() {
        try {
            logEvent("tds_archivement", emptyMap<String, Any?>())
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer trackAchievement failed: ${throwable.message}")
        }
    }

    override fun trackCompletedTutorial() {
        try {
            logEvent("af_tutorial_completion", mapOf("af_tutorial_id" to "TUTORIAL_ID"))
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer trackTutorialCompletion failed: ${throwable.message}")
        }
    }

    override fun trackCreateRole() {
        logEvent("af_create_role", emptyMap<String, Any?>())
    }

    override fun trackPurchaseEvent(
        orderId: String,
        productId: String,
        revenue: String,
        currency: String,
        quantity: String
    ) {
        // All five values are sent as strings exactly as given, with no numeric parsing of revenue
        // or quantity here.
        try {
            logEvent(
                "af_purchase",
                mapOf(
                    "af_order_id" to orderId,
                    "af_content_id" to productId,
                    "af_revenue" to revenue,
                    "af_currency" to currency,
                    "af_quantity" to quantity
                )
            )
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer trackPurchase failed: ${throwable.message}")
        }
    }

    /**
     * SDK errors are caught inside logEvent, and params go to AppsFlyer unchanged as the event
     * value map.
     */
    override fun trackEvent(eventName: String, params: Map<String, Any?>) {
        logEvent(
            eventName = eventName,
            eventValue = params
        )
    }

    /**
     * Takes its Context from LifeUtil.getApp() on every call, because the tracker keeps no
     * reference to the constructor's context.
     */
    private fun logEvent(eventName: String, eventValue: Map<String, Any?>) {
        try {
            AppsFlyerLib.getInstance().logEvent(
                LifeUtil.getApp(),
                eventName,
                eventValue
            )
        } catch (throwable: Throwable) {
            XDLogger.w("Appsflyer logEvent failed: ${throwable.message}")
        }
    }

}
