/*
 * Registers AppsFlyer and Firebase event trackers with EventTrackerManager, based on the XD
 * config, and gives access to AppsFlyer customer and UID calls and a cached Firebase app instance
 * ID. init must run first: it adds the trackers and starts the Firebase ID fetch. The ID is only
 * stored by a success listener that runs later, so reads made soon after a fetch can return empty.
 * SDK exceptions are caught and logged, never rethrown.
 */
package com.xd.thrid.track

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.xd.sdk.common.utils.XDConfigManager
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.core.analytics.EventTrackerManager

class XDThirdTrackCore {

    private var enableAppsFlyer = false
    private var enableFirebase = false
    private var firebaseAppInstanceId: String? = null

    fun init(context: Context) {
        val config = XDConfigManager.getInstance().getXdConfig()
        // AppsFlyer is registered only when a dev key exists and is non-empty.
        config?.appsFlyerConfig?.devKey?.takeIf { it.isNotEmpty() }?.let { devKey ->
            enableAppsFlyer = true
            EventTrackerManager.addTracker(AppsflyerEventTracker(context, devKey))
        }
        config?.firebaseConfig?.let {
            // Firebase tracking needs enableTrack set to true, not just a firebaseConfig entry.
            if (it.enableTrack) {
                enableFirebase = true
                EventTrackerManager.addTracker(FirebaseEventTracker())
                fetchFirebaseAppInstanceId(context)
            }
        }
    }

    fun setAppsflyerCustomerId(customerUserId: String) {
        runCatching {
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
        }.onFailure { XDLogger.w("setCustomerUserId failed: ${it.message}") }
    }

    fun getAppsflyerUID(context: Context): String {
        // Returns an empty string if the SDK throws or returns null.
        return runCatching {
            AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        }.onFailure { XDLogger.w("getAppsFlyerUID failed: ${it.message}") }
            .getOrNull().orEmpty()
    }

    fun getFirebaseAppInstanceId(context: Context): String {
        // A fetch starts only while no ID has arrived, and it is asynchronous, so a first call
        // returns "" and a later call gets the stored ID.
        if (firebaseAppInstanceId == null) {
            fetchFirebaseAppInstanceId(context)
        }
        return firebaseAppInstanceId.orEmpty()
    }

    private fun fetchFirebaseAppInstanceId(context: Context) {
        runCatching {
            FirebaseAnalytics.getInstance(context)
                .getAppInstanceId()
                .addOnSuccessListener { id ->
                    firebaseAppInstanceId = id
                }
        }.onFailure { XDLogger.w("fetchFirebaseAppInstanceId failed: ${it.message}") }
    }

    companion object {

        /**
         * One shared instance is created on first access, under a lock.
         */
        val instance : XDThirdTrackCore  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XDThirdTrackCore()
        }
    }
}
