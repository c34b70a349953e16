/*
 * Bundles the activity, requested permissions and result callback that each auth feature receives.
 */
package com.xd.sdk.account.v2.domain.auth.taptap

import android.app.Activity
import com.xd.sdk.taptap.wrapper.LoginCallbackWrapper

class AuthContext(
    val activity: Activity,
    val permissions: Array<String>,
    val callback: LoginCallbackWrapper
)
