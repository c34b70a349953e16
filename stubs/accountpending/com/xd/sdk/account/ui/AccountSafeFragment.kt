// Placeholder for com.xd.sdk.account.ui.AccountSafeFragment, the user-center dialog of the account
// screens (issue 8), which is not written yet; it lets XDAccountCore compile. It shows nothing:
// opening it only logs that the user center is not in this build. Delete this folder and its
// pom.xml entry when the account screens come into the build.
package com.xd.sdk.account.ui

import android.app.DialogFragment
import android.app.FragmentManager
import com.xd.sdk.common.utils.XDLogger

class AccountSafeFragment : DialogFragment() {
    companion object {
        const val TAG = "AccountSafeFragment"

        @JvmStatic
        fun newInstance() = AccountSafeFragment()
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        XDLogger.e("openUserCenter: the user center is not in this build yet")
    }
}
