// Stand-in for the TapTap SDK v4 licence and DLC service (the maker's store, which can't be
// reached): the licence check always refuses, so the licence callback is never told of success;
// every DLC is not owned, and a purchase answers unpaid. DLC answers come on the main thread.
package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.core.TapTapSdk
import com.xd.sdk.common.utils.XDLogger

object TapTapLicense {
    /** Query done; DLC status not owned / purchase not paid. */
    private const val QUERY_DONE = 0
    private const val NOT_OWNED = 0
    private var licenseCallback: TapTapLicenseCallback? = null
    private var dlcCallback: TapTapDLCCallback? = null

    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        licenseCallback = callback
    }

    fun checkLicense(activity: Activity, forceCheck: Boolean) {
        XDLogger.w("TapTapLicense: no licence for this game (forceCheck $forceCheck)")
    }

    fun registerDLCCallback(callback: TapTapDLCCallback) {
        dlcCallback = callback
    }

    fun queryDLC(activity: Activity, skuList: List<String>) {
        val result = HashMap(skuList.associateWith { NOT_OWNED })
        TapTapSdk.runOnMain { dlcCallback?.onQueryResult(QUERY_DONE, result) }
    }

    fun purchaseDLC(activity: Activity, skuId: String) {
        XDLogger.w("TapTapLicense: DLC $skuId not paid")
        TapTapSdk.runOnMain { dlcCallback?.onPurchaseResult(skuId, NOT_OWNED) }
    }
}
