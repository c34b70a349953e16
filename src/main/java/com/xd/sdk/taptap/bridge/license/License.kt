/*
 * A license and DLC contract free of bridge types, whose results reach registered callbacks as
 * String values.
 */
package com.xd.sdk.taptap.bridge.license

import android.app.Activity

interface License {
    fun registerLicenseCallback(callback: ((String) -> Unit)?)
    fun checkLicense(activity: Activity?, forceCheck: Boolean)
    fun registerDLCCallback(callback: ((String) -> Unit)?)
    fun queryDLC(activity: Activity?, skuList: MutableList<String>?)
    fun purchaseDLC(activity: Activity?, skuId: String?)
}
