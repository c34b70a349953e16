/*
 * Adapts the bridge service to License by forwarding every call to one LicenseImpl held for the
 * life of the instance. The only conversion is wrapping each IBridgeCallback in a String lambda
 * that calls its onResult.
 */
package com.xd.sdk.taptap.bridge.license

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback

class BridgeLicenseImpl : BridgeLicense {
    private val _impl: License = LicenseImpl()

    override fun registerLicenseCallback(callback: (IBridgeCallback?)) {
        // A null callback stays null rather than being wrapped, and LicenseImpl then registers a
        // listener that drops its results.
        _impl.registerLicenseCallback(callback?.let { { result: String -> it.onResult(result) } })
    }

    override fun checkLicense(activity: Activity?, forceCheck: Boolean) {
        _impl.checkLicense(activity, forceCheck)
    }

    override fun registerDLCCallback(callback: (IBridgeCallback?)) {
        _impl.registerDLCCallback(callback?.let { { result: String -> it.onResult(result) } })
    }

    override fun queryDLC(activity: Activity?, skuList: MutableList<String>?) {
        _impl.queryDLC(activity, skuList)
    }

    override fun purchaseDLC(activity: Activity?, skuId: String?) {
        _impl.purchaseDLC(activity, skuId)
    }
}
