// Stand-in for the TapTap SDK v4 device-id (gid) service (the maker's service, which can't be
// reached): the tdid it hands out is an id made on this device and kept (see TapTapSdk).
package com.taptap.sdk.common.services

interface GidService {
    fun registerTdidCallback(callback: TdidCallback)

    interface TdidCallback {
        fun onTdidUpdated(tdid: String)
    }
}
