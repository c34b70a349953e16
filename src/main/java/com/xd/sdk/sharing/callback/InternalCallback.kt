/*
 * Single-method interface that receives a ShareResult; usable as a lambda.
 */
package com.xd.sdk.sharing.callback

import com.xd.sdk.sharing.base.ShareResult

fun interface InternalCallback {
    fun onShareResult(result: ShareResult)
}
