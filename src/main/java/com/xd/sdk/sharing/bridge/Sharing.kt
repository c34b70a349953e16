/*
 * Bridge-independent sharing contract whose callback receives the result as a String.
 */
package com.xd.sdk.sharing.bridge

import android.app.Activity
import org.json.JSONObject

interface Sharing {
    fun share (
        activity: Activity?,
        paramsJson: JSONObject?,
        callback: ((String) -> Unit)?
    )
}
