/*
 * Keeps one sign-in confirm listener in a single instance that is created lazily under a lock.
 * Registering a listener replaces the one before it, and removing sets it to null.
 */
package com.xd.sdk.account.utils

import com.xd.sdk.account.ui.TapTapSignInConfirmDialogFragment
import kotlin.LazyThreadSafetyMode

class TapSignInConfirmManager {
    private var tapSignInConfirmListener: TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener? = null

    companion object {
        val instance: TapSignInConfirmManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TapSignInConfirmManager()
        }
    }

    fun registerSignInConfirmListener(listener: TapTapSignInConfirmDialogFragment.ITapSignInConfirmListener) {
        tapSignInConfirmListener = listener
    }

    fun removeSignInConfirmListener() {
        tapSignInConfirmListener = null
    }

    fun getTapSignInConfirmListener() = tapSignInConfirmListener
}
