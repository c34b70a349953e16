// Placeholder for com.xd.sdk.account.ui.PhoneVerificationCodeSignInFragment, the CN phone
// verification-code dialog of the account screens (issue 8), which is not written yet; it lets
// PhoneVerificationCodeSignInImpl compile. It shows nothing: showing it answers the callback with
// error 60001 (phone sign-in, bind or unbind not in this build). Delete this folder and its
// pom.xml entry when the account screens come into the build.
package com.xd.sdk.account.ui

import android.app.DialogFragment
import android.app.FragmentManager
import com.xd.sdk.account.callback.AuthorizationCallback
import com.xd.sdk.common.base.XDGError
import com.xd.sdk.common.utils.XDLogger

class PhoneVerificationCodeSignInFragment : DialogFragment() {
    private var callback: AuthorizationCallback? = null
    private var isBindProcess = false

    companion object {
        fun newBindProcessInstance(isBind: Boolean, openId: String?, callback: AuthorizationCallback?) =
            PhoneVerificationCodeSignInFragment().also {
                it.callback = callback
                it.isBindProcess = true
            }

        fun newLoginProcessInstance(callback: AuthorizationCallback?) =
            PhoneVerificationCodeSignInFragment().also { it.callback = callback }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        val error = XDGError(60001, "phone verification code sign-in is not in this build yet")
        XDLogger.e(error.message)
        if (isBindProcess) callback?.onPhoneBindStatusResult(null, error)
        else callback?.onPhoneSignInResult(null, null, error)
    }
}
