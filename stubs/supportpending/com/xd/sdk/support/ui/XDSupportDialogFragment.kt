// Placeholder for com.xd.sdk.support.ui.XDSupportDialogFragment (src/main/java/...), the customer
// service page, left out of the build with the support module; it lets XDAccountCore compile. It
// shows nothing: showing it only logs that customer service is not in this build. Delete this
// folder and its pom.xml entry when the support module comes into the build.
package com.xd.sdk.support.ui

import android.app.DialogFragment
import android.app.FragmentManager
import com.xd.sdk.common.utils.XDLogger

internal class XDSupportDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(isLogin: Boolean, path: String?, params: String?) = XDSupportDialogFragment()
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        XDLogger.e("openCustomerService: customer service is not in this build yet")
    }
}
