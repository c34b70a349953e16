package com.xd.sdk.taptap

import android.app.Activity

import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.license.TapTapLicenseCallback

/**
 * On-demand capability reverse control package of [TapTapLicense].
 */
@Suppress("unused")
object XDTapLicense {

    /**
     * Registers the callback for the license verification results.
     * @param callback A callback to listen for the license verification results.
     */
    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        // checkLicense returns nothing. Its results reach the callback registered here, so
        // register before checking.
        TapTapLicense.registerLicenseCallback(callback)
    }

    /**
     * Execute the license verification operation.
     * @param activity Activity Context.
     * @param forceCheck Passed on to [TapTapLicense.checkLicense].
     */
    @JvmStatic
    fun checkLicense(activity: Activity, forceCheck: Boolean = false) {
        TapTapLicense.checkLicense(activity, forceCheck)
    }

    /**
     * Register the DLC transaction event callback.
     * @param callback The DLC transaction event callback.
     */
    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        // queryDLC and purchaseDLC return nothing. Their events reach the callback registered
        // here.
        TapTapLicense.registerDLCCallback(callback)
    }

    /**
     * Check the status of the DLC items.
     * @param activity Activity Context.
     * @param skuList The SKU IDs of the DLC items.
     */
    @JvmStatic
    fun queryDLC(activity: Activity, skuList: List<String>) {
        TapTapLicense.queryDLC(activity, skuList)
    }

    /**
     * Start the DLC transaction.
     * @param activity Activity Context.
     * @param skuId The SKU ID of the DLC item.
     */
    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) {
        TapTapLicense.purchaseDLC(activity, skuId)
    }

    /**
     * Execute the license verification operation without forcing the check.
     * @param activity Activity Context.
     */
    @JvmStatic
    fun checkLicense(activity: Activity) {
        // Java has no default arguments and @JvmOverloads is not set. This overload gives Java a
        // one-argument form, and Kotlin one-argument calls resolve here too.
        checkLicense(activity, false)
    }
}
