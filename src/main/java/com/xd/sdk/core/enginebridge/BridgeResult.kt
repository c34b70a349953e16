/*
 * Holds one bridge call's outcome for a callback id; onceTime defaults to false.
 */
package com.xd.sdk.core.enginebridge

data class BridgeResult(
    val code: Int,
    val message: String,
    val callbackId: String,
    val content: String,
    val onceTime: Boolean = false
) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR = -1
    }
}
