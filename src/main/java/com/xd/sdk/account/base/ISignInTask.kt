package com.xd.sdk.account.base

import android.content.Intent

/**
 * One sign-in attempt run by a SignInFragment: login starts it, activity results are passed on,
 * release drops what it holds once the fragment goes away.
 */
interface ISignInTask {
    fun login()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun release()
}
