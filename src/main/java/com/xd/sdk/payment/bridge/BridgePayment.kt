/*
 * This is an engine-bridge service contract registered as "XDGBridgePayment". Each method and
 * parameter has a string key that the bridge uses to route calls. Results come back through
 * IBridgeCallback.
 */
package com.xd.sdk.payment.bridge

import android.app.Activity
import com.xd.sdk.core.enginebridge.IBridgeCallback
import com.xd.sdk.core.enginebridge.IBridgeService
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod
import com.xd.sdk.core.enginebridge.annotation.BridgeParam
import com.xd.sdk.core.enginebridge.annotation.BridgeService
import org.json.JSONObject

@BridgeService("XDGBridgePayment")
interface BridgePayment : IBridgeService {
    /**
     * The product ids arrive under the key "productIds" and may be null.
     */
    @BridgeMethod("queryWithProductIds")
    fun queryWithProductIds(
        @BridgeParam("productIds") productIds: Array<String>?,
        callback: IBridgeCallback?
    )

    /**
     * The whole payment request arrives as a single JSON object under the key "payWithParams".
     */
    @BridgeMethod("payWithParams")
    fun payWithParams(
        activity: Activity?,
        @BridgeParam("payWithParams") paramsJson: JSONObject?,
        callback: IBridgeCallback?
    )

    @BridgeMethod("queryPendingPurchases")
    fun queryPendingPurchases(
        callback: IBridgeCallback?
    )

    /**
     * The bridge name is "handlePendingPurchase", but the Kotlin method is
     * handlePendingTransaction. Renaming one does not change the other.
     */
    @BridgeMethod("handlePendingPurchase")
    fun handlePendingTransaction(
        activity: Activity?,
        @BridgeParam("handlePendingPurchase") paramsJson: JSONObject?,
        callback: IBridgeCallback?
    )
}
