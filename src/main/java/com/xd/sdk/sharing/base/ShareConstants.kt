/*
 * Numeric codes: the Code values tell why sharing failed, and the Action values mark the outcome,
 * with zero meaning success.
 */
package com.xd.sdk.sharing.base

internal object ShareConstants {
    object Code {
        const val CODE_SHARE_FAILED: Int = -4
        const val CODE_TARGET_PLATFORM_NOT_INSTALL: Int = -3
        const val CODE_PARAM_INVALID: Int = -1
    }

    object Action {
        const val ACTION_SHARE_SUCCESS: Int = 0
        const val ACTION_SHARE_CANCEL: Int = -1
        const val ACTION_SHARE_FAILED: Int = -2
    }
}
