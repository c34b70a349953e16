// Placeholder for com.xd.sdk.support.XDSupportManager, the unread customer-service message polling
// of the support module (not written yet; the module is left out of the build); it lets
// XDAccountCore compile. It polls nothing, so no unread-message status (4, 5) is ever sent. Delete
// this folder and its pom.xml entry when the support module comes into the build.
package com.xd.sdk.support

import com.xd.sdk.common.utils.XDLogger

class XDSupportManager private constructor() {
    companion object {
        private val instance = XDSupportManager()

        @JvmStatic
        fun getInstance() = instance
    }

    fun init() {
        XDLogger.w("customer service is not in this build yet")
    }

    fun tryStartPolling() {
        XDLogger.w("customer service is not in this build yet, no unread-message polling")
    }
}
