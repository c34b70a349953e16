/*
 * Declares the engine-bridge service "XDGBridgeSharing". Its single method is exposed to the
 * engine as "shareWithType" and takes the calling activity, a JSON object bound to the "params"
 * argument, and a callback for the result.
 */
package com.xd.sdk.sharing.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService
import org.json.JSONObject

@BridgeService("XDGBridgeSharing")
interface BridgeSharing: IBridgeService {
    /**
     * Shares to the platform selected by the "type" field of [paramsJson].
     */
    @BridgeMethod("shareWithType")
    fun share (
        activity: Activity?,
        @BridgeParam("params")
        paramsJson: JSONObject?,
        callback: IBridgeCallback?
    )
}
