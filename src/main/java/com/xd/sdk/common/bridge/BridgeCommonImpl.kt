/*
 * Adapts BridgeCommon to Common by forwarding every call to a single CommonImpl. Its only added
 * work is turning a nullable IBridgeCallback into a nullable Kotlin function that passes each
 * result string to onResult, so a null callback stays null.
 */
package com.xd.sdk.common.bridge

import android.app.Activity

import com.xd.sdk.core.enginebridge.IBridgeCallback

import org.json.JSONException
import org.json.JSONObject

class BridgeCommonImpl : BridgeCommon {
    /**
     * Created once per bridge object, so every forwarded call goes to this same CommonImpl
     * instance.
     */
    private val _impl: Common = CommonImpl()

    override fun initSDK(
        activity: Activity,
        paramsJson: JSONObject,
        callback: IBridgeCallback?
    ) {
        // callback?.let yields null when no callback was given, so Common receives null rather
        // than a no-op lambda.
        _impl.initSDK(
            activity,
            paramsJson = paramsJson,
            callback = callback?.let {
                { result: String ->
                    callback.onResult(result)
                }
            })
    }

    override fun setLanguage(langType: Int) {
        _impl.setLanguage(langType)
    }
    
    @Throws(JSONException::class)
    override fun trackRole(paramsJson: JSONObject) {
        _impl.trackRole(paramsJson)
    }

    override fun customerId(customerId: String) {
        _impl.customerId(customerId)
    }

    override fun trackEvent(eventName: String, propertiesJsonStr: String) {
        _impl.trackEvent(eventName, propertiesJsonStr)
    }

    override fun storeReview(activity: Activity) {
        _impl.storeReview(activity)
    }

    override fun preloadWebPage(activity: Activity, url: String)  {
        _impl.preloadWebPage(activity, url)
    }

    override fun openWebPage(
        activity: Activity,
        url: String,
        callback: IBridgeCallback?
    )  {
        _impl.openWebPage(activity, url, callback?.let {
            { result: String ->
                callback.onResult(result)
            }
        })
    }
}
