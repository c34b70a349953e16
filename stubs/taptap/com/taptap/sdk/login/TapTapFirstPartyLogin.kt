// Stand-in for the TapTap SDK v4 sign-in (the maker's sign-in service, which can't be reached): no
// TapTap client or page to sign in with, so a sign-in answers at once, on the main thread, with
// this device's plain local account holding the asked scopes (see TapTapLogin), or fails before
// TapTapSdk.init.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.impl.data.model.LoginTypes
import com.taptap.sdk.share.utils.TapTapShareUtil

object TapTapFirstPartyLogin {
    fun login(
        permissions: Array<out String>,
        activity: Activity,
        options: TapFirstPartyLoginOptions,
        callback: TapTapCallback<TapTapAccount>
    ) {
        val account = TapTapLogin.signIn(permissions)
        TapTapSdk.runOnMain {
            if (account == null) callback.onFail(TapTapException("TapTapSdk is not initialized"))
            else callback.onSuccess(account)
        }
    }

    /** Through the TapTap client when it is installed, else through the web. */
    fun getLoginType(activity: Activity): LoginTypes =
        if (TapTapShareUtil.checkTapTapInstall(activity)) LoginTypes.CLIENT else LoginTypes.WEB
}
