/*
 * Single-method callback that receives a result as a JSON string.
 */
package com.xd.sdk.core.enginebridge

fun interface IBridgeCallback {
    fun onResult(resultJson: String)
}
