package com.xd.sdk.account.base

import android.app.Fragment

import com.xd.sdk.account.callback.AuthorizationCallback

/**
 * Base of the sign-in tasks that run inside a fragment (phone, and the third-party ones of the
 * login module). login reports the start to the callback; release drops the fragment and the
 * callback, so a late result of a released task goes nowhere.
 */
abstract class AbstractSignInTask protected constructor(
    @JvmField protected var mFragment: Fragment?,
    @JvmField protected var mCallback: AuthorizationCallback?
) : ISignInTask {

    override fun login() {
        mCallback?.signInStart()
    }

    override fun release() {
        mFragment = null
        mCallback = null
    }
}
