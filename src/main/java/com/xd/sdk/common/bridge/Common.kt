/*
 * Defines the operations that BridgeCommonImpl forwards to, with nullable arguments throughout.
 * Results return through optional String callbacks, and trackRole may throw JSONException.
 */
package com.xd.sdk.common.bridge

import android.app.Activity

import org.json.JSONException
import org.json.JSONObject

interface Common {
    fun initSDK(activity: Activity?, paramsJson: JSONObject?, callback: ((String) -> Unit)?)
    fun setLanguage(langType: Int)

    @Throws(JSONException::class)
    fun trackRole(paramsJson: JSONObject?)
    fun customerId(customerId: String?)
    fun trackEvent(eventName: String?, propertiesJsonStr: String?)
    fun storeReview(activity: Activity?)
    fun preloadWebPage(activity: Activity?, url: String?)
    fun openWebPage(activity: Activity?, url: String?, callback: ((String) -> Unit)?)
}
