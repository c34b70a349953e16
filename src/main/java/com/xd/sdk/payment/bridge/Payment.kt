/*
 * This is the Kotlin-side payment contract that the bridge delegates to. It mirrors the four
 * bridge methods, but its callbacks are nullable function types that receive the result as one
 * string.
 */
package com.xd.sdk.payment.bridge

import android.app.Activity
import org.json.JSONObject

interface Payment {
    fun queryWithProductIds(productIds: Array<String>?, callback: ((result: String) -> Unit)?)

    fun payWithParams(activity: Activity?, paramsJson: JSONObject?, callback: ((result: String) -> Unit)?)

    fun queryPendingPurchases(callback: ((result: String) -> Unit)?)

    fun handlePendingTransaction(activity: Activity?, paramsJson: JSONObject?, callback: ((result: String) -> Unit)?)
}
