/*
 * Closed set of four singleton outcomes that a share attempt can report.
 */
package com.xd.sdk.taptap.wrapper.model

sealed interface ShareResultCode {
    object Success : ShareResultCode

    object Unsupported : ShareResultCode

    object NotInstalled : ShareResultCode

    object Unknown : ShareResultCode
}
