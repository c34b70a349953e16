/*
 * Internal contract for the SDK's common features: setup and its status, language, role and event
 * tracking, opening or preloading web pages, and store review.
 */
package com.xd.sdk.common

import android.app.Activity
import android.content.Context

import com.xd.sdk.common.callback.WebActionCallback
import com.xd.sdk.common.callback.XDGInitCallback
import com.xd.sdk.common.data.model.InitParams
import com.xd.sdk.common.entities.RoleInfo

import org.json.JSONException

internal interface ICommonFeatures {
    fun initSDK(activity: Activity, initParams: InitParams, callback: XDGInitCallback?)

    fun isInitialized(): Boolean

    fun setLanguage(lang: Int)

    /**
     * Declares JSONException so Java callers of trackRole must handle it.
     */
    @Throws(JSONException::class)
    fun trackRole(roleInfo: RoleInfo)

    fun openWebPage(activity: Activity, url: String, callback: WebActionCallback?)

    fun preloadWebPage(activity: Activity, url: String)

    fun setAFCustomerId(customerId: String)

    fun trackEvent(eventName: String, eventsMap: Map<String, Any>?)

    fun storeReview(context: Context)

}
