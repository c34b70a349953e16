/*
 * Declares the bridge-facing API. The annotations give the service, each method and each named
 * parameter a string key, so those strings matter as well as the Kotlin names. BridgeCommonImpl
 * implements the API by delegating to Common.
 */
package com.xd.sdk.common.bridge

import android.app.Activity

import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService

import org.json.JSONException
import org.json.JSONObject

@BridgeService("XDGBridgeCommon")
interface BridgeCommon : IBridgeService {

    /**
     * Only the JSON argument carries a BridgeParam key, and callback is nullable, so a caller may
     * skip the result.
     */
    @BridgeMethod("initSDK")
    fun initSDK(
        activity: Activity,
        @BridgeParam("initSDK") paramsJson: JSONObject,
        callback: IBridgeCallback?
    )

    @BridgeMethod("setLanguage")
    fun setLanguage(@BridgeParam("langType") langType: Int)

    /**
     * The Throws annotation makes Java callers handle a JSONException from a malformed role
     * payload.
     */
    @BridgeMethod("trackRole")
    @Throws(JSONException::class)
    fun trackRole(@BridgeParam("trackRole") paramsJson: JSONObject)

    @BridgeMethod("customerId")
    fun customerId(@BridgeParam("customerId") customerId: String)

    /**
     * Properties arrive as a JSON string, unlike the JSONObject taken by initSDK and trackRole.
     */
    @BridgeMethod("trackEvent")
    fun trackEvent(
        @BridgeParam("eventName") eventName: String,
        @BridgeParam("properties") propertiesJsonStr: String
    )

    @BridgeMethod("storeReview")
    fun storeReview(activity: Activity)

    @BridgeMethod("preload")
    fun preloadWebPage(
        activity: Activity,
        @BridgeParam("preload") url: String
    )

    @BridgeMethod("openWebPage")
    fun openWebPage(
        activity: Activity,
        @BridgeParam("openWebPage") url: String,
        callback: IBridgeCallback?
    )
}
