/*
 * Outcome of one share: success, cancel, or failure with a code and message.
 */
package com.xd.sdk.sharing.base

sealed class ShareResult {
    class Success(val deleteCacheFile: Boolean = true) : ShareResult()
    object Cancel : ShareResult()
    class Failed(val code: Int, val message: String) : ShareResult()
}
