/*
 * Declares the license and DLC operations as a bridge service, with each method and parameter
 * tagged by the string name in its annotation. No method returns a result. Outcomes reach the
 * caller only through the callbacks given to registerLicenseCallback and registerDLCCallback.
 */
package com.xd.sdk.taptap.bridge.license

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService

@BridgeService("XDGBridgeLicense")
interface BridgeLicense : IBridgeService{
    @BridgeMethod("registerLicenseCallback")
    fun registerLicenseCallback(callback: (IBridgeCallback?))

    @BridgeMethod("checkLicense")
    fun checkLicense(activity: Activity?, @BridgeParam("forceCheck") forceCheck: Boolean)

    @BridgeMethod("registerDLCCallback")
    fun registerDLCCallback(callback: (IBridgeCallback?))

    @BridgeMethod("queryDLC")
    fun queryDLC(activity: Activity?, @BridgeParam("skuList") skuList: MutableList<String>?)

    @BridgeMethod("purchaseDLC")
    fun purchaseDLC(activity: Activity?, @BridgeParam("skuId") skuId: String?)
}
